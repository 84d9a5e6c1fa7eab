/*
 * Builds and parses the common 5-byte header of the setup datagrams: a 4-byte magic number
 * followed by a 1-byte packet type. The byte[] constructor reads and checks that header. toBytes
 * writes the same two fields back out, and subclasses append their own fields after them. The
 * protected no-arg constructor fills in the magic value and TYPE_QUERY, so a subclass building an
 * outgoing packet only has to replace the type.
 */
package com.dravenor.jsconfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class BasicPacket {
	// Constants for all Basic Packets
	public static final int OPTIONS_SIZE = 512;
	/**
	 * Datagram size of every packet. ConfigPacket.toBytes produces 5 + 1 + 4 + 1 + 4 + 512 =
	 * 527 bytes, and sendConfigPacket pads the rest of SIZE with zeros.
	 */
	public static final int SIZE = 538;
	
	public static final int IPSETUP_MAGIC = 0xA223AE7F;
	
	// Packet Types
	public static final byte TYPE_QUERY = 0;
	public static final byte TYPE_RESPONSE = 1;
	public static final byte TYPE_CONFIG = 2;
	public static final byte TYPE_CABLE_ID = 3;
	
	// Query Types
	public static final byte QT_GLOBAL = 0;
	public static final byte QT_ID = 1;
	public static final byte QT_SERIAL = 2;
	
	// IP Setup Types
	public static final byte IPS_STATIC = 0;
	/**
	 * ConfigureDialog sends the setup combo box's selected index directly as ipsType, so
	 * IPS_STATIC and IPS_BY_ID must keep the same order as
	 * JSConfigTableModel.CURRENT_IP_SETUP_STRINGS.
	 */
	public static final byte IPS_BY_ID = 1;
	public static final byte IPS_SET_CABLE_ID = 2;
	public static final byte IPS_CLEAR_CABLE_ID = 3;
		
	// Useful Tags
	public final byte TAG_END = (byte)0xFF;
	/**
	 * Option tag, followed by a length byte of 4 and the four mask bytes; TAG_END marks the end of
	 * the option list.
	 */
	final byte TAG_SUBNET_MASK = 1;
			
	// Variables
	public int magicNumber;
	public byte type;	
	
	public BasicPacket(byte[] packet) throws IllegalArgumentException, IOException {
		// Five bytes is the smallest input that holds the header: the int magic plus the type
		// byte.
		if (packet == null || packet.length < 5)
			throw new IllegalArgumentException("Invalid Arguments to BasicPacket(byte[] packet)");
		try {
			ByteArrayInputStream baio = new ByteArrayInputStream(packet);
			DataInputStream is = new DataInputStream(baio);
					
			// The raw int passes through Swizzle.swizzleInt before the comparison, and toBytes
			// makes the same call when writing, so the two stay symmetric.
			magicNumber = Swizzle.swizzleInt(is.readInt());
			if (magicNumber != IPSETUP_MAGIC) {
				System.out.println("Read magic number of " + magicNumber);
				throw new IOException("Invalid Magic Number");
			}
			
			type = is.readByte();
		} catch (IOException e) {
			// Any read failure, including the magic mismatch thrown just above, is rethrown with
			// this one message, so callers cannot tell the causes apart.
			throw new IOException("Invalid BasicPacket data");
		}
	}
	
	/**
	 * Serializes only the 5-byte header; ConfigPacket.toBytes writes this first and appends its
	 * own fields after it.
	 */
	public byte[] toBytes() {
		byte[] packetBytes;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(5);
			DataOutputStream os = new DataOutputStream(baos);
			
			os.writeInt(Swizzle.swizzleInt(magicNumber));
			os.writeByte(type);
			
			packetBytes = baos.toByteArray();
		}
		catch (IOException e) {
			packetBytes = new byte[0];
		}
		
		return packetBytes;
	}
	
	/**
	 * Defaults for outgoing packets; subclass constructors then overwrite type.
	 */
	protected BasicPacket() {
		magicNumber = IPSETUP_MAGIC;
		type = TYPE_QUERY;
	}
}

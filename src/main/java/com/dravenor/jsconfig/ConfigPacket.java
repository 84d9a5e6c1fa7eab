/*
 * Setup packet that addresses one device by serial number and either assigns its IP settings or
 * sets or clears its cable ID. Three constructors build outgoing packets, one each for
 * clear-cable-ID, set-cable-ID and IP configuration. The byte[] constructor parses a received
 * datagram. toBytes lays the fields out after the BasicPacket header in the same order the parser
 * reads them.
 */
package com.dravenor.jsconfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConfigPacket extends BasicPacket {
	public byte idType = QT_SERIAL;
	public int serialNumberOrCableId;
	public byte ipsType;
	/**
	 * Four address bytes; in the set-cable-ID packet this slot carries the cable ID instead of an
	 * address.
	 */
	public byte[] ipAddressBytes = new byte[4];
	/**
	 * Tag-length-value options, left zero after the last written entry.
	 */
	public byte[] options = new byte[OPTIONS_SIZE];
	
	/**
	 * Clear-cable-ID request; the address and options keep their zero defaults.
	 */
	public ConfigPacket(int serialId) {
		type = TYPE_CABLE_ID;
		idType = QT_SERIAL;
		serialNumberOrCableId = serialId;
		ipsType = IPS_CLEAR_CABLE_ID;
	}
	
	public ConfigPacket(int serialId, int cableId) {
		type = TYPE_CABLE_ID;
		idType = QT_SERIAL;
		serialNumberOrCableId = serialId;
		ipsType = IPS_SET_CABLE_ID;
		// The cable ID goes through the Swizzle calls and is stored in the 4-byte address slot,
		// which toBytes copies verbatim.
		ipAddressBytes = Swizzle.intToByteArray(Swizzle.swizzleInt(cableId));
	}
	
	public ConfigPacket(int serialId, byte configType, String ipAddress, String subnetMask) throws UnknownHostException {
		type = TYPE_CONFIG;
		idType = QT_SERIAL;
		serialNumberOrCableId = serialId;
		ipsType = configType;
		// getByName accepts a literal address or a host name; a name that does not resolve throws
		// UnknownHostException before the packet is built.
		ipAddressBytes = InetAddress.getByName(ipAddress).getAddress();
		int idx = 0;
		byte[] subnetMaskBytes = InetAddress.getByName(subnetMask).getAddress();
		options[idx++] = TAG_SUBNET_MASK;
		options[idx++] = 4;
		options[idx++] = subnetMaskBytes[0];
		options[idx++] = subnetMaskBytes[1];
		options[idx++] = subnetMaskBytes[2];
		options[idx++] = subnetMaskBytes[3];
		options[idx++] = TAG_END;
		options[idx++] = TAG_END;
	}
	
	public ConfigPacket(byte[] packet) throws IllegalArgumentException, IOException {
		// The superclass validates the header first, so a short packet or one with a wrong magic
		// number fails before the SIZE check below.
		super(packet);
		
		if (packet == null || packet.length < SIZE)
			throw new IllegalArgumentException("Invalid Arguments to ConfigPacket(byte[] packet)");

		try {
			ByteArrayInputStream baio = new ByteArrayInputStream(packet);
			DataInputStream is = new DataInputStream(baio);
			
			// Starts a fresh stream over the same bytes and skips the 5 header bytes that
			// BasicPacket already parsed.
			is.skip(5);
			idType = is.readByte();
			serialNumberOrCableId = Swizzle.swizzleInt(is.readInt());
			ipsType = is.readByte();
			// Resulting offsets: idType at 5, id at 6–9, ipsType at 10, address at 11–14, options
			// at 15–526.
			is.readFully(ipAddressBytes);
			is.read(options);
		} catch (IOException e) {
			throw new IOException("Invalid ConfigPacket data");
		}
	}
	
	@Override
	public byte[] toBytes() {
		byte[] packetBytes;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(SIZE);
			// Header first, then the fields in the same order the byte[] constructor reads them.
			baos.write(super.toBytes());

			// os wraps the same baos, so writes through either stream land in order in one buffer.
			DataOutputStream os = new DataOutputStream(baos);
			
			os.writeByte(idType);
			os.writeInt(Swizzle.swizzleInt(serialNumberOrCableId));
			os.writeByte(ipsType);
			baos.write(ipAddressBytes);
			baos.write(options);
			
			packetBytes = baos.toByteArray();
		}
		catch (IOException e) {
			packetBytes = new byte[0];
		}
		
		return packetBytes;
	}
}

/*
 * Parses a device reply and turns it into a table row. After the five bytes of magic number and
 * type, the layout is MAC at bytes 5–10, IP setup at 11, IPv4 address at 12–15, serial number at
 * 16–19, cable ID at 20, status at 21, build at 22–25 and option bytes from 26, with serial and
 * build byte-swapped. JSConfig.run builds one per reply, uses equals and hashCode to drop repeats,
 * and calls toObjectArray to fill the row.
 */
package com.dravenor.jsconfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class ResponsePacket extends BasicPacket {
	public byte[] macAddress = new byte[6];
	public byte currentIpSetup;
	public byte[] ipAddress = new byte[4];
	public int serialNumber;
	
	public int cableId;
	public byte status;
	public int build;
	
	// Trailing option bytes
	public byte[] options = new byte[OPTIONS_SIZE];

	public ResponsePacket(byte[] packet) throws Exception {
		super(packet);

		if( (packet == null) || (packet.length < SIZE) ) {
			throw new Exception("Invalid Arguments to ConfigPacket(byte[] packet)");			
		}
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(packet);
			DataInputStream dis = new DataInputStream(bais);

			dis.skip(5); // Already parsed the magic number and packet type. Skip it.
			
			for(int i = 0; i < macAddress.length; i++) {
				this.macAddress[i] = dis.readByte();
			}
			
			this.currentIpSetup = dis.readByte();
			dis.readFully(this.ipAddress);
			this.serialNumber = Swizzle.swizzleInt(dis.readInt());		

			// Read unsigned, so values run 0 to 255; toBytes writes back the low eight bits.
			this.cableId = dis.readUnsignedByte();
			this.status = dis.readByte();
			this.build = Swizzle.swizzleInt(dis.readInt());
			
			// Unlike readFully, read does not fail when fewer bytes remain; entries it does not
			// fill stay zero.
			dis.read(this.options); // Remaining options

		} catch(IOException e) {
			throw new Exception("Invalid QueryPacket data");
		}
	}

	public byte[] toBytes() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		
		try {
			baos = new ByteArrayOutputStream(SIZE);
			dos = new DataOutputStream(baos);
		
			byte[] bp = super.toBytes();
			
			if(bp == null) {
				return null;
			}			
			
			dos.write(bp, 0, bp.length);
			
			for(int i = 0; i < macAddress.length; i++) {
				dos.writeByte(this.macAddress[i]);
			}
			
			dos.writeByte(this.currentIpSetup);
			dos.write(this.ipAddress);
			dos.writeInt(Swizzle.swizzleInt(serialNumber));	

			dos.writeByte(this.cableId);
			dos.writeByte(this.status);
			dos.writeInt(Swizzle.swizzleInt(build));

			
			return baos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Column positions come from the model reached through JSConfig.jsconfig, so the window must
	 * exist before this is called; cells not filled below stay as empty strings.
	 */
	public Object[] toObjectArray() {
		Object[] objArray = new Object[JSConfigTableModel.COLUMN_NAMES.length];
		
		for(int i = 0; i < objArray.length; i++) {
			// Fill every cell so the table model never reports a null value
			// when it derives a column class.
			objArray[i] = "";
		}
		
		// Manually create the MAC string in a formatted printing technique.
		String macString = new String();
		for(int i = 0; i < this.macAddress.length; i++) {
			String fmtString;
			if(i < (macAddress.length - 1)) {
				fmtString = "%02X:";
			} else {
				fmtString = "%02X";
			}
			// Masking with 0xff prints bytes unsigned, so -1 becomes FF and a full address looks
			// like 00:1A:2B:3C:4D:5E.
			macString += String.format(fmtString, (0xff & macAddress[i]));
		}
		int index = JSConfig.jsconfig.tm.findColumn(JSConfigTableModel.MAC_ADDRESS);
		if(index > -1) {
			objArray[index] = macString;
		}
		
		index = JSConfig.jsconfig.tm.findColumn(JSConfigTableModel.CURRENT_IP_SETUP);
		if(index > -1) {
			// The raw setup byte is used as an index; a value other than 0 or 1 throws
			// ArrayIndexOutOfBoundsException, which JSConfig.run catches, so that reply is
			// dropped.
			objArray[index] = JSConfigTableModel.CURRENT_IP_SETUP_STRINGS[currentIpSetup];
		}
		
		index = -1;
		try {
			index = JSConfig.jsconfig.tm.findColumn(JSConfigTableModel.IP_ADDRESS);
			if(index > -1) {
				objArray[index] = InetAddress.getByAddress(this.ipAddress).getHostAddress();
			}
		} catch(UnknownHostException e) {
			if(index > -1) {
				objArray[index] = "0.0.0.0";
			}
		}
		
		index = JSConfig.jsconfig.tm.findColumn(JSConfigTableModel.SERIAL_NUMBER);
		if(index > -1) {
			objArray[index] = new Integer(this.serialNumber);
		}

		index = JSConfig.jsconfig.tm.findColumn(JSConfigTableModel.CABLE_ID);
		if(index > -1) {
			objArray[index] = new Integer(this.cableId);
		}
		
		index = JSConfig.jsconfig.tm.findColumn(JSConfigTableModel.BUILD);
		if(index > -1) {
			objArray[index] = new Integer(this.build);
		}
		
		return objArray;
	}

	/**
	 * Equality is defined as all fields being the same except packetType, which doesn't matter for comparing equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ResponsePacket)) {
			return false;
		}
		ResponsePacket other = (ResponsePacket) obj;
		// Option bytes are compared too, so two replies that differ only in trailing options count
		// as separate rows in JSConfig.
		if (!Arrays.equals(macAddress, other.macAddress)) {
			return false;
		}
		if (currentIpSetup != other.currentIpSetup) {
			return false;
		}
		if (!Arrays.equals(ipAddress, other.ipAddress)) {
			return false;
		}
		if (serialNumber != other.serialNumber) {
			return false;
		}
		if (cableId != other.cableId) {
			return false;
		}
		if (status != other.status) {
			return false;
		}
		if (build != other.build) {
			return false;
		}
		if (!Arrays.equals(options, other.options)) {
			return false;
		}
		return true;
	}

	/**
	 * Hashcode combines all fields except packetType, which doesn't matter for generating hashcode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals, so equal packets hash alike as the HashSet in JSConfig
		// needs.
		result = prime * result + Arrays.hashCode(macAddress);
		result = prime * result + currentIpSetup;
		result = prime * result + Arrays.hashCode(ipAddress);
		result = prime * result + serialNumber;
		result = prime * result + cableId;
		result = prime * result + status;
		result = prime * result + build;
		result = prime * result + Arrays.hashCode(options);
		return result;
	}

}

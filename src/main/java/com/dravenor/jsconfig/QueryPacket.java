/*
 * Encodes and decodes the discovery query: the BasicPacket bytes, then a query-type byte, a serial
 * id int and a reply-port short, with the int and short byte-swapped by Swizzle.
 * JSConfig.queryGlobal builds one with toBytes and pads it to SIZE before broadcasting.
 */
package com.dravenor.jsconfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class QueryPacket extends BasicPacket {
	
	public byte queryType;
	public int serialId;
	/**
	 * Stored as short; ports above 32767 become negative but keep their 16 bits, so 50000 is held
	 * as -15536 and sent as the same two bytes.
	 */
	public short responsePort;
	
	public QueryPacket(byte queryType, int serialId, int responsePort) {
		this.type = TYPE_QUERY;
		this.queryType = queryType;
		this.serialId = serialId;
		this.responsePort = (short)responsePort;
	}

	public QueryPacket(byte[] packet) throws Exception {
		super(packet);
		
		if( (packet == null) || (packet.length < SIZE) ) {
			throw new Exception("Invalid Arguments to ConfigPacket(byte[] packet)");			
		}
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(packet);
			DataInputStream dis = new DataInputStream(bais);
			
			// Five bytes are the four-byte magic number and the type byte, as read in
			// JSConfig.run.
			dis.skip(5); // Already parsed the magic number and packet type. Skip it.
			
			this.queryType = dis.readByte();
			
			this.serialId = Swizzle.swizzleInt(dis.readInt());			
			this.responsePort = Swizzle.swizzleShort(dis.readShort());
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
		
			// Whatever BasicPacket.toBytes produces is written first; a null from it makes this
			// method return null too.
			byte[] bp = super.toBytes();
			
			if(bp == null) {
				return null;
			}
			
			dos.write(bp, 0, bp.length);
			
			dos.writeByte(queryType);
			dos.writeInt(Swizzle.swizzleInt(serialId));
			dos.writeShort(Swizzle.swizzleShort(responsePort));
			
			return baos.toByteArray();			
		} catch (IOException e) {
			return null;
		}
	}
}

/*
 * Checks the bytes each packet class's toBytes writes, as hex strings: hex prints each byte as two
 * upper-case digits and zeros(n) stands for n zero bytes, so a wrong field, order or length shows
 * up as a different string.
 */
package com.dravenor.jsconfig;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The packets as JSConfig and ConfigureDialog build them, byte for byte against the wire format.
 */
public class PacketTest {

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for(int i = 0; i < b.length; i++) {
			// The & 0xff stops negative bytes such as 0xAE from being sign-extended.
			s.append(String.format("%02X", b[i] & 0xff));
		}
		return s.toString();
	}

	static String zeros(int n) {
		// A new char array is all '\0', and replace turns each one into '0'.
		return new String(new char[2 * n]).replace('\0', '0');
	}

	@Test
	public void globalQueryCarriesTheResponsePort() {
		// Ports above 32767 keep their 16 bits: 50000 is 0xC350, swapped on the wire.
		assertEquals("7FAE23A2" + "00" + "00" + "00000000" + "50C3",
				hex(new QueryPacket(QueryPacket.QT_GLOBAL, 0, 50000).toBytes()));
	}

	@Test
	public void configPacketCarriesSetupAddressAndNetmask() throws Exception {
		byte[] b = new ConfigPacket(1234, BasicPacket.IPS_BY_ID, "10.0.0.50", "255.255.0.0").toBytes();
		assertEquals("7FAE23A2" + "02" + "02" + "D2040000" + "01" + "0A000032" + "0104FFFF0000FFFF" + zeros(504), hex(b));
	}

	@Test
	public void cableIdPacketsSetOrClearTheId() {
		// The cable ID goes in the address slot as a little-endian int, so 7 becomes 07000000;
		// clearing writes zero.
		assertEquals("7FAE23A2" + "03" + "02" + "D2040000" + "02" + "07000000" + zeros(512), hex(new ConfigPacket(1234, 7).toBytes()));
		assertEquals("7FAE23A2" + "03" + "02" + "D2040000" + "03" + "00000000" + zeros(512), hex(new ConfigPacket(1234).toBytes()));
	}

	@Test
	public void responsePacketWritesTheLayoutItReads() throws Exception {
		byte[] b = new byte[BasicPacket.SIZE];
		// The last four bytes before the zeros, 12 0F 00 00, are build 0x0F12 = 3858
		// little-endian.
		System.arraycopy(new byte[] {0x7F, (byte)0xAE, 0x23, (byte)0xA2, 1, 0, 0x11, 0x22, 0x33, 0x44, 0x55, 1, 10, 0, 0, 7, (byte)0xD2, 4, 0, 0, 5, 0, 0x12, 0x0F, 0, 0}, 0, b, 0, 26);
		ResponsePacket rp = new ResponsePacket(b);
		assertEquals(1234, rp.serialNumber);
		// copyOf pads or trims toBytes to SIZE, so the full buffer is compared.
		assertEquals(hex(b), hex(Arrays.copyOf(rp.toBytes(), BasicPacket.SIZE)));
	}
}

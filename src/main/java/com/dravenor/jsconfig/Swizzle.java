/*
 * Byte-order helpers for the packet classes. swizzleInt and swizzleShort reverse byte order,
 * turning the big-endian values of DataInputStream and DataOutputStream into the little-endian
 * wire fields and back; the other methods split or join ints in big-endian order.
 */
package com.dravenor.jsconfig;

public class Swizzle {

	/**
	 * Reverses the four bytes, e.g. 0x12345678 becomes 0x78563412; the masks drop bits brought in
	 * by sign extension of the shifts.
	 */
	public static int swizzleInt(int n) {
		return	((n >> 24) & 0xff) |
		((n >> 8)  & 0xff00) |
		((n << 8)  & 0xff0000) |
		((n << 24) & 0xff000000);
	}

	public static short swizzleShort(short s) {
		// Swaps the two bytes, e.g. 0x1234 becomes 0x3412.
		return (short)(((s >> 8) & 0xff) | ((s << 8) & 0xff00));
	}

	/**
	 * Returns 0 for null or a length other than 4, which is indistinguishable from an encoded
	 * zero.
	 */
	public static int bytesToInt(byte[] b) {
		if(b == null || b.length != 4) {
			return 0;
		}

		return (0xff & b[0])<<24 | (0xff & b[1])<<16 |
		(0xff & b[2])<<8 | (0xff & b[3])<<0;
	}

	// Big endian always...
	public static int[] intToIntArray(int n)
	{
		int[] b = new int[4];
		b[0] = (n >> 24) & 0xff;
		b[1] = (n >> 16) & 0xff;
		b[2] = (n >> 8) & 0xff;    
		b[3] = n & 0xff;

		return b;
	}

	public static byte[] intToByteArray(int n)
	{
		byte[] b = new byte[4];
		b[0] = (byte)((n >> 24) & 0xff);
		b[1] = (byte)((n >> 16) & 0xff);
		b[2] = (byte)((n >> 8) & 0xff);    
		b[3] = (byte)(n & 0xff);

		return b;
	}


}

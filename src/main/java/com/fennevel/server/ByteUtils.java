package com.fennevel.server;

import java.nio.ByteBuffer;

final class ByteUtils {
	/**
	 * Maps -128..-1 to 128..255, e.g. (byte)0xF0 gives 240.
	 */
	public static int toUnsigned(byte signed) {
		return signed & 0xFF;
	}
	/**
	 * Returns a hex representation of the given byte array.
	 *
	 * @param bytes the array to convert to a string
	 * @return a String in the form [A, B, C...], where A, B, C, etc. are the hex values of the bytes in the array.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		
		sb.append('[');
		boolean isFirst = true;
		// {0x0A, (byte)0xFF} gives "[0A, FF]"; an empty array gives "[]".
		for (byte b : bytes) {
			if (!isFirst) {
				sb.append(", ");
			}
			int value = (b & 0xF0) >> 4;
			sb.append(StringUtils.HEX_DIGITS[value]);
			value = b & 0x0F;
			sb.append(StringUtils.HEX_DIGITS[value]);
			isFirst = false;
		}
		sb.append(']');
		
		return sb.toString();
	}
	
	public static int bytesToInt(byte[] bytes) {
		// First two bytes as an unsigned big-endian 16-bit value: {0x01, 0x02} gives 258. Needs at
		// least two bytes.
		byte[] temps = {0x00, 0x00, bytes[0], bytes[1]};
		ByteBuffer bb = ByteBuffer.wrap(temps);
		return bb.getInt();
	}
	
	/**
	 * Reverses in place and returns the same array.
	 */
	public static byte[] reverse(byte[] array) {
		final int n = array.length;
        for (int i = 0; i < n/2; i++) {
            byte temp = array[i];
            array[i] = array[n-1-i];
            array[n-1-i] = temp;
        }
        return array;
	}
}

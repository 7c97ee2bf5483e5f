package com.cyvavel.util;

public class HexUtil {
	/**
	 * Convert byte array to string of hex digits and spaces
	 */
	public static String toHexString(byte[] block) {
		// A null array gives null, and an empty array gives "".
		if (block == null)
			return null;

		StringBuilder builder = new StringBuilder(18);
		for (byte b : block) {

			// Spaces go only between bytes: {0x0a, (byte) 0xff} gives "0a ff".
			if (builder.length() > 0)
				builder.append(' ');

			builder.append(String.format("%02x", b));
		}

		return builder.toString();
	}
}

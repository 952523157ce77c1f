package com.torrevex.cashewnut.util;

public final class ByteUtil {

	/**
	 * Lower-case hex, two digits a byte: {0x0f, (byte) 0xa0} gives "0fa0".
	 */
	public static String encode(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}

/*
 * Converts between bytes and Base64 text with the Bouncy Castle encoder, using UTF-8 for the
 * string side.
 */
package com.torrevex.cashewnut.crypto;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.Base64;

public final class Base64Strings {
	public Base64Strings() {
	}

	public static String encodeBase64(final byte[] data) {
		try {
			return new String(Base64.encode(data), "UTF-8");
		} catch (final UnsupportedEncodingException exception) {
			// Every Java platform must support UTF-8, so this branch is not expected to run; if it
			// did, the result would be null.
			exception.printStackTrace();
			return null;
		}
	}

	public static byte[] decodeBase64(final String base64) {
		byte[] data = null;
		try {
			data = Base64.decode(base64.getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}
		return data;
	}

}

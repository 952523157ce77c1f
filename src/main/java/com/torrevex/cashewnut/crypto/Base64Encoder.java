/*
 * Encodes bytes as standard padded Base64 text using its own lookup tables. The static block fills
 * encodeTable with the 64-character alphabet in order and decodeTable with the reverse mapping,
 * setting -1 for every other code below 128. Each full three-byte group becomes four characters,
 * and a leftover of one or two bytes is padded with "==" or "=".
 */
package com.torrevex.cashewnut.crypto;

public final class Base64Encoder {
	private static final byte[] decodeTable;
	private static final char[] encodeTable;

	static {
		decodeTable = new byte[128];
		encodeTable = new char[64];
		for (int i = 0; i < 128; i++) {
			decodeTable[i] = (byte) -1;
		}
		for (byte letter = (byte) 90; letter >= (byte) 65; letter = (byte) (letter - 1)) {
			decodeTable[letter] = (byte) (letter - 65);
		}
		for (int i = 122; i >= 97; i--) {
			decodeTable[i] = (byte) ((i - 97) + 26);
		}
		for (int i = 57; i >= 48; i--) {
			decodeTable[i] = (byte) ((i - 48) + 52);
		}
		decodeTable[43] = (byte) 62;
		decodeTable[47] = (byte) 63;
		for (int i = 0; i <= 25; i++) {
			encodeTable[i] = (char) (i + 65);
		}
		int i = 26;
		for (int letter = 0; i <= 51; letter++) {
			encodeTable[i] = (char) (letter + 97);
			i++;
		}
		i = 52;
		for (int digit = 0; i <= 61; digit++) {
			encodeTable[i] = (char) (digit + 48);
			i++;
		}
		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}

	public static String encode(byte[] data) {
		// The count is in bits, so fraction is 0, 8 or 16 and tells how many bytes remain after
		// the full groups; 4 bytes are 32 bits, giving one group and fraction 8, so 8 characters
		// in all.
		int length = data.length * 8;
		if (length == 0) {
			return "";
		}
		int fraction = length % 24;
		int numTriplets = length / 24;
		int j;
		if (fraction != 0) {
			j = numTriplets + 1;
		} else {
			j = numTriplets;
		}
		// Four characters per started group leaves room for the '=' padding.
		char[] out = new char[(j << 2)];
		int pos = 0;
		int i = 0;
		int index = 0;
		// The XOR clears the sign-extended high bits of negative bytes after shifting
		while (i < numTriplets) {
			byte val1 = (byte) (data[pos] & 3);
			byte val2;
			byte val3;
			byte val4;
			byte val5;
			if ((data[pos] & 128) == 0) {
				val2 = (byte) (data[pos] >> 2);
			}
			else {
				// For example, byte 0xF0 is -16; shifting right by 2 gives -4 (0xFC), and the XOR
				// with 192 leaves 0x3C, which is 60.
				val2 = (byte) ((data[pos] >> 2) ^ 192);
			}
			if ((data[pos + 1] & 128) == 0) {
				val3 = (byte) (data[pos + 1] >> 4);
			}
			else {
				val3 = (byte) ((data[pos + 1] >> 4) ^ 240);
			}
			if ((data[pos + 2] & 128) == 0) {
				val4 = (byte) (data[pos + 2] >> 6);
			}
			else {
				val4 = (byte) ((data[pos + 2] >> 6) ^ 252);
			}
			val5 = (byte) (data[pos + 2] & 63);
			byte val6 = (byte) (data[pos + 1] & 15);
			i++;
			pos += 3;
			out[index] = encodeTable[val2];
			index++;
			// The second character joins the low 2 bits of the first byte with the high 4 bits of
			// the second; the third joins the low 4 bits of the second with the high 2 bits of the
			// third.
			out[index] = encodeTable[val3 | (val1 << 4)];
			index++;
			out[index] = encodeTable[val4 | (val6 << 2)];
			index++;
			out[index] = encodeTable[val5];
			index++;
		}
		if (fraction == 8) {
			byte val1 = (byte) (data[pos] & 3);
			byte val2;
			if ((data[pos] & 128) == 0) {
				val2 = (byte) (data[pos] >> 2);
			}
			else {
				val2 = (byte) ((data[pos] >> 2) ^ 192);
			}
			out[index] = encodeTable[val2];
			index++;
			// With one leftover byte, its low 2 bits move into the top of the second six-bit
			// value.
			out[index] = encodeTable[val1 << 4];
			index++;
			out[index] = '=';
			out[index + 1] = '=';
		}
		else if (fraction == 16) {
			byte val1 = (byte) (data[pos] & 3);
			byte val2;
			byte val3;
			if ((data[pos] & 128) == 0) {
				val2 = (byte) (data[pos] >> 2);
			}
			else {
				val2 = (byte) ((data[pos] >> 2) ^ 192);
			}
			byte val6 = (byte) (data[pos + 1] & 15);
			if ((data[pos + 1] & 128) == 0) {
				val3 = (byte) (data[pos + 1] >> 4);
			}
			else {
				val3 = (byte) ((data[pos + 1] >> 4) ^ 240);
			}
			out[index] = encodeTable[val2];
			index++;
			out[index] = encodeTable[val3 | (val1 << 4)];
			index++;
			// With two leftover bytes, the third character comes from the second byte's low 4 bits
			// shifted left by 2.
			out[index] = encodeTable[val6 << 2];
			out[index + 1] = '=';
		}
		return new String(out);
	}
}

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
		for (byte i2 = (byte) 90; i2 >= (byte) 65; i2 = (byte) (i2 - 1)) {
			decodeTable[i2] = (byte) (i2 - 65);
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
		for (int i4 = 0; i <= 51; i4++) {
			encodeTable[i] = (char) (i4 + 97);
			i++;
		}
		i = 52;
		for (int i6 = 0; i <= 61; i6++) {
			encodeTable[i] = (char) (i6 + 48);
			i++;
		}
		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}

	public static String encode(byte[] b64) {
		byte[] bArr = b64;
		int length = b64.length * 8;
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
		char[] out = new char[(j << 2)];
		int pos = 0;
		int i = 0;
		int index = 0;
		// The XOR clears the sign-extended high bits of negative bytes after shifting
		while (i < numTriplets) {
			byte val1 = (byte) (bArr[pos] & 3);
			byte val2;
			byte val3;
			byte val4;
			byte val5;
			if ((bArr[pos] & 128) == 0) {
				val2 = (byte) (bArr[pos] >> 2);
			}
			else {
				val2 = (byte) ((bArr[pos] >> 2) ^ 192);
			}
			if ((bArr[pos + 1] & 128) == 0) {
				val3 = (byte) (bArr[pos + 1] >> 4);
			}
			else {
				val3 = (byte) ((bArr[pos + 1] >> 4) ^ 240);
			}
			if ((bArr[pos + 2] & 128) == 0) {
				val4 = (byte) (bArr[pos + 2] >> 6);
			}
			else {
				val4 = (byte) ((bArr[pos + 2] >> 6) ^ 252);
			}
			val5 = (byte) (bArr[pos + 2] & 63);
			byte val6 = (byte) (bArr[pos + 1] & 15);
			i++;
			pos += 3;
			out[index] = encodeTable[val2];
			index++;
			out[index] = encodeTable[val3 | (val1 << 4)];
			index++;
			out[index] = encodeTable[val4 | (val6 << 2)];
			index++;
			out[index] = encodeTable[val5];
			index++;
		}
		if (fraction == 8) {
			byte val1 = (byte) (bArr[pos] & 3);
			byte val2;
			if ((bArr[pos] & 128) == 0) {
				val2 = (byte) (bArr[pos] >> 2);
			}
			else {
				val2 = (byte) ((bArr[pos] >> 2) ^ 192);
			}
			out[index] = encodeTable[val2];
			index++;
			out[index] = encodeTable[val1 << 4];
			index++;
			out[index] = '=';
			out[index + 1] = '=';
		}
		else if (fraction == 16) {
			byte val1 = (byte) (bArr[pos] & 3);
			byte val2;
			byte val3;
			if ((bArr[pos] & 128) == 0) {
				val2 = (byte) (bArr[pos] >> 2);
			}
			else {
				val2 = (byte) ((bArr[pos] >> 2) ^ 192);
			}
			byte val6 = (byte) (bArr[pos + 1] & 15);
			if ((bArr[pos + 1] & 128) == 0) {
				val3 = (byte) (bArr[pos + 1] >> 4);
			}
			else {
				val3 = (byte) ((bArr[pos + 1] >> 4) ^ 240);
			}
			out[index] = encodeTable[val2];
			index++;
			out[index] = encodeTable[val3 | (val1 << 4)];
			index++;
			out[index] = encodeTable[val6 << 2];
			out[index + 1] = '=';
		}
		return new String(out);
	}
}

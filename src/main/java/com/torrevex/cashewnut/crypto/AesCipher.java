/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a key from a KeyProvider and a
 * fixed IV held in a static field. encryptPrefixed and decryptPrefixed store a two-byte length
 * before the data so that zero padding can be cut off on the way back. encryptPadded relies on
 * zero padding alone, which decryptTrimmed strips when asked. Every method shares one static
 * encryptor or decryptor and runs init, the block loop, then reset.
 */
package com.torrevex.cashewnut.crypto;

import com.torrevex.cashewnut.CashewnutException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class AesCipher {
	/**
	 * Shared static state: the synchronized methods keep one call's init, block loop and reset
	 * from interleaving with another call's.
	 */
	private static CBCBlockCipher encryptor;
	private static CBCBlockCipher decryptor;
	private static byte[] iv;

	static {
		AesCipher.iv = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16 };
		AesCipher.encryptor = new CBCBlockCipher(new AESFastEngine());
		AesCipher.decryptor = new CBCBlockCipher(new AESFastEngine());
	}

	public AesCipher() {
		super();
	}


	/**
	 * Returns as many bytes as the two-byte prefix names, or the one-byte array {-1} when any step
	 * fails.
	 */
	public synchronized static byte[] decryptPrefixed(final KeyProvider keyProvider, final byte[] ciphertext) {
		final int blockSize;
		byte[] plaintext;
		byte[] output;
		int i;
        ByteArrayInputStream in;
        DataInputStream rdInput;
        int numberOfBytes;
		try {
			final ParametersWithIV parameters = new ParametersWithIV(
					new KeyParameter(keyProvider.getKey()), iv);
			final byte[] src = new byte[ciphertext.length];
			decryptor.init(false, parameters);
			blockSize = decryptor.getBlockSize();
			i = 0;
			// A ciphertext whose length is not a multiple of 16 makes processBlock fail on its
			// last partial block, which yields {-1}.
			while (i < ciphertext.length) {
				AesCipher.decryptor.processBlock(ciphertext, i, src, i);
				i += blockSize;
			}
			decryptor.reset();
			in = new ByteArrayInputStream(src);
			rdInput = new DataInputStream(in);
			plaintext = null;
			try {
				numberOfBytes = rdInput.readShort();
				// readShort is signed, so a prefix above 32767 reads as negative. That case, a
				// prefix longer than the data, or one leaving more than a block plus one byte
				// unused falls back to src.length - 2. For 32 bytes the bound is 32 - 16 - 1 = 15,
				// so a prefix of 30 is kept and a prefix of 10 becomes 30.
				if (numberOfBytes < 0 || numberOfBytes > src.length || numberOfBytes < src.length
						- blockSize - 1) {
					numberOfBytes = src.length - 2;
				}
				plaintext = new byte[numberOfBytes];
				rdInput.read(plaintext);
				rdInput.close();
			} catch (IOException exception2) {
				exception2.printStackTrace();
				plaintext = new byte[] { -1 };
			}
			output = plaintext;
		} catch (Exception exception) {
			exception.printStackTrace();
			output = new byte[] { -1 };
		}
		return output;
	}

	/**
	 * Without reverseOn the block-aligned plaintext comes back with its zero padding; any failure
	 * becomes a CashewnutException carrying the original message.
	 */
	public synchronized static byte[] decryptTrimmed(final KeyProvider keyProvider,
			final byte[] ciphertext, final boolean reverseOn) throws CashewnutException {
		final ParametersWithIV parameters;
		byte[] src;
		final int blockSize;
		int i;
        ByteArrayInputStream in;
        int numberOfBytes;
        try {
			parameters = new ParametersWithIV(new KeyParameter(keyProvider.getKey()), iv);
			src = new byte[ciphertext.length];
			decryptor.init(false, parameters);
			blockSize = decryptor.getBlockSize();
			i = 0;
			while (i < ciphertext.length) {
				decryptor.processBlock(ciphertext, i, src, i);
				i += blockSize;
			}
			decryptor.reset();
			in = new ByteArrayInputStream(src);
			try {
				if (reverseOn) {
					numberOfBytes = 0;
					i = src.length - 1;
					// Only the last block is scanned, so at most 16 zero bytes are removed; 32
					// bytes ending in three zeros give 29.
					while (i >= src.length - blockSize && src[i] == (byte) 0) {
						numberOfBytes++;
						i--;
					}
					byte[] output = new byte[src.length - numberOfBytes];
					in.read(output);
					src = output;
				}
			} catch (Exception exception) {
				throw new CashewnutException(exception.getMessage());
			}
		} catch (Exception exception2) {
			throw new CashewnutException(exception2.getMessage());
		}
        return src;
    }

    /**
     * AES-CBC without padding: encrypt plaintext with length less than 2^15
     * bytes (will be prefixed with 2 bytes) of data. Cleartext is prefixed with
     * two bytes indicating the length. Next the cleartext is padded with NULL
     * values to match an integral multiple of the cipher blocksize.
     * 
     * @param keyProvider
     *            encryption key
     * @param p
     *            cleartext
     * @return resulting ciphertext
     */
	public synchronized static byte[] encryptPrefixed(final KeyProvider keyProvider, final byte[] p) {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buf);
		final ParametersWithIV parameters = new ParametersWithIV(new KeyParameter(keyProvider.getKey()), iv);
		encryptor.init(true, parameters);
		final int blockSize = encryptor.getBlockSize();
		try {
			out.writeShort(p.length);
			out.write(p);
			out.close();
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
		// Pad zero values to obtain a block aligned ciphertext
		final int targetSize = (buf.size() + blockSize - 1) / blockSize * blockSize;
		final byte[] src = new byte[targetSize];
		System.arraycopy(buf.toByteArray(), 0, src, 0, buf.size());
		final byte[] dst = new byte[src.length];
		for (int j = 0; j < src.length; j += blockSize) {
			encryptor.processBlock(src, j, dst, j);
		}
		encryptor.reset();
		return dst;
	}

	/**
	 * AES-CBC with padding: encrypt plaintext with possibly variable size. This
	 * routine pads missing bytes to match an integral multiple of the cipher
	 * blocksize.
	 * 
	 * @param keyProvider
	 *            encryption key
	 * @param p
	 *            cleartext to encrypt
	 * @return resulting ciphertext
	 */
	public synchronized static byte[] encryptPadded(final KeyProvider keyProvider, final byte[] p) {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final ParametersWithIV parameters = new ParametersWithIV(new KeyParameter(keyProvider.getKey()), iv);
		encryptor.init(true, parameters);
		final int blockSize = encryptor.getBlockSize();
		try {
			buf.write(p);
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
		// The same rounding applies without a prefix: 17 bytes become 32, 16 stay 16, and empty
		// input gives an empty ciphertext.
		final int targetSize = (p.length / blockSize + (p.length % blockSize > 0 ? 1 : 0))
				* blockSize;
		final byte[] src = new byte[targetSize];
		System.arraycopy(buf.toByteArray(), 0, src, 0, buf.size());
		final byte[] dst = new byte[src.length];
		for (int j = 0; j < src.length; j += blockSize) {
			encryptor.processBlock(src, j, dst, j);
		}
		encryptor.reset();
		return dst;
	}
}

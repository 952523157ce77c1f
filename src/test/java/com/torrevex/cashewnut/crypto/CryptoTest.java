/*
 * Round-trips a fixed 36-byte text through the AES helpers with two kinds of key provider: one
 * derived from a password and one from a table of account credentials. It also checks the Base64
 * encoder against the JDK's for short inputs. It runs on the plain JUnit runner, without
 * Robolectric.
 */
package com.torrevex.cashewnut.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.Test;

public class CryptoTest {
	private static final byte[] TEXT = "Hello, cashew: a text of some length".getBytes(StandardCharsets.UTF_8);

	@Test
	public void prefixedRoundTripWithPasswordKey() {
		KeyProvider key = new PasswordKeyDerivation("secret pass");
		byte[] cipher = AesCipher.encryptPrefixed(key, TEXT);
		// AES works in 16-byte blocks and the 36-byte text is not a multiple of 16, so this shows
		// the output was padded out to whole blocks.
		assertEquals(0, cipher.length % 16);
		// The leading bytes of the cipher must differ from the text, so the text is not carried in
		// the clear at the front.
		assertFalse(Arrays.equals(Arrays.copyOf(cipher, TEXT.length), TEXT));
		assertArrayEquals(TEXT, AesCipher.decryptPrefixed(key, cipher));
		// another password gives another key
		assertFalse(Arrays.equals(TEXT, AesCipher.decryptPrefixed(new PasswordKeyDerivation("other"), cipher)));
	}

	@Test
	public void paddedRoundTripWithAccountKeyTrimsZeros() throws Exception {
		Hashtable<Integer, Object> cred = new Hashtable<>();
		cred.put(1, "a@b.c");
		cred.put(2, "+15550100");
		cred.put(3, Boolean.TRUE);
		KeyProvider key = new HashtableKeyProvider(cred);
		// The table key is 32 bytes, and the same entries give the same key; changing entry 3
		// below gives a different one.
		assertEquals(32, key.getKey().length);
		assertArrayEquals(key.getKey(), new HashtableKeyProvider(cred).getKey());
		byte[] cipher = AesCipher.encryptPadded(key, TEXT);
		// The true flag is expected to drop the zero padding, so the result equals the 36-byte
		// text exactly.
		assertArrayEquals(TEXT, AesCipher.decryptTrimmed(key, cipher, true));
		cred.put(3, Boolean.FALSE);
		assertFalse(Arrays.equals(key.getKey(), new HashtableKeyProvider(cred).getKey()));
	}

	@Test
	public void base64MatchesTheStandard() {
		// Lengths 0 to 6 give each remainder of length mod 3 (0, 1, 2) at least twice, plus the
		// empty array, so every Base64 padding case is compared.
		for (int n = 0; n < 7; n++) {
			byte[] data = Arrays.copyOf(new byte[] { -1, 0, 127, -128, 42, 7, 99 }, n);
			assertEquals(Base64.getEncoder().encodeToString(data), Base64Encoder.encode(data));
		}
	}
}

/*
 * Derives a 32-byte AES key from an email, a phone number and an order flag held in a Hashtable
 * under the Integer keys 1, 2 and 3. It hashes the salt with the email, the phone and both joined
 * in the order the flag picks, using SHA-256 each time. The three hashes are hashed again with the
 * salt, Base64-encoded and passed through PasswordKeyDerivation's chained mode.
 */
package com.torrevex.cashewnut.crypto;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.bouncycastle.crypto.digests.SHA256Digest;

public final class HashtableKeyProvider implements KeyProvider {
	private byte[] key;

	public HashtableKeyProvider(final Hashtable<?, ?> cred) {
		String email;
        String phone;
		byte[] emailData;
		byte[] emailHash;
		byte[] phoneData;
		byte[] phoneHash;
		byte[] h;
		// salt placeholder
		key = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
		try {
			// cred.get(1) autoboxes to Integer 1, so entries must be stored under Integer keys; a
			// missing entry or a wrong type throws an exception the catch below does not handle.
			email = (String) cred.get(1);
			phone = (String) cred.get(2);
			final Boolean b = (Boolean) cred.get(3);
			final SHA256Digest digest = new SHA256Digest();
			emailData = email.getBytes("UTF-8");
			h = new byte[digest.getDigestSize()];
			digest.reset();
			digest.update(key, 0, key.length);
			digest.update(emailData, 0, emailData.length);
			digest.doFinal(h, 0);
			emailHash = h;
			final byte[] buf = phone.getBytes("UTF-8");
			h = new byte[digest.getDigestSize()];
			digest.reset();
			digest.update(key, 0, key.length);
			digest.update(buf, 0, buf.length);
			digest.doFinal(h, 0);
			phoneHash = h;
			// true joins the email and then the phone, false the phone and then the email.
			final String s = b.booleanValue() ? email + phone : phone + email;
			phoneData = s.getBytes("UTF-8");
			h = new byte[digest.getDigestSize()];
			digest.reset();
			digest.update(key, 0, key.length);
			digest.update(phoneData, 0, phoneData.length);
			digest.doFinal(h, 0);
			phoneData = h;
			final SHA256Digest d = new SHA256Digest();
			h = new byte[d.getDigestSize()];
			d.reset();
			d.update(key, 0, key.length);
			d.update(emailHash, 0, emailHash.length);
			d.update(phoneHash, 0, phoneHash.length);
			d.update(phoneData, 0, phoneData.length);
			d.doFinal(h, 0);
			key = h;
			// The byte argument only selects the chained constructor; its value is not read.
			final PasswordKeyDerivation derivation = new PasswordKeyDerivation(Base64Encoder.encode(key), (byte) 0);
			key = derivation.key;
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] getKey() {
		return key;
	}
}

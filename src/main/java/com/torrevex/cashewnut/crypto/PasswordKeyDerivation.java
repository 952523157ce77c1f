/*
 * Turns a password into a 32-byte key by salted SHA-256 over the password and rotated copies of
 * its bytes. The one-argument constructor XORs the rotations into the password bytes before
 * hashing. The constructor with an extra byte feeds each rotation straight into the digest
 * instead. The key field starts as the salt and is replaced by the hash.
 */
package com.torrevex.cashewnut.crypto;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public final class PasswordKeyDerivation implements KeyProvider {
    // salt placeholder
    byte[] key = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };

    public PasswordKeyDerivation(final String password) {
        deriveKey(password);
    }

    public PasswordKeyDerivation(final String password, final byte dummy) {
        deriveKeyChained(password);
    }

    private void deriveKey(final String password) {
        byte[] h;
        final int size = password.length();
        int iterations = 0;
        for (int i = 0; i < size; i++) {
            iterations += password.charAt(i);
        }
        // The round count lies between size and 2*size - 1: for "abc" the character codes sum to
        // 294, and 294 % 3 = 0, so 3 rounds. An empty password divides by zero and throws
        // ArithmeticException.
        iterations = size + (iterations % size);
        final byte[] accumulator = password.getBytes();
        byte[] rotator = rotateBytes(password.getBytes());
        for (int i = 0; i < iterations; i++) {
            for (int j = 0; j < size; j++) {
                accumulator[j] ^= rotator[j];
            }
            rotator = rotateBytes(rotator);
        }
        final Digest digest = new SHA256Digest();
        h = new byte[digest.getDigestSize()];
        digest.reset();
        digest.update(key, 0, key.length);
        digest.update(accumulator, 0, accumulator.length);
        digest.doFinal(h, 0);
        key = h;
    }

    /**
     * Rotates left by one, so {a, b, c} becomes {b, c, a}; after as many rotations as the length,
     * the bytes are back in order.
     */
    private static byte[] rotateBytes(final byte[] password) {
        final byte[] zipped = new byte[password.length];
        System.arraycopy(password, 1, zipped, 0, password.length - 1);
        zipped[zipped.length - 1] = password[0];
        return zipped;
    }

    private void deriveKeyChained(final String password) {
        final int length = password.length();
        int iterations = 0;
        for (int i = 0; i < length; i++) {
            iterations += password.charAt(i);
        }
        iterations = length + (iterations % length);
        final byte[] accumulator = password.getBytes();
        byte[] rotator = rotateBytes(password.getBytes());
        final Digest digest = new SHA256Digest();
        final byte[] h = new byte[digest.getDigestSize()];
        digest.reset();
        digest.update(key, 0, key.length);
        // For "abc" with 3 rounds the digest receives the salt, then "bca", "cab" and "abc", then
        // the original "abc".
        for (int i = 0; i < iterations; i++) {
            digest.update(rotator, 0, rotator.length);
            rotator = rotateBytes(rotator);
        }
        digest.update(accumulator, 0, accumulator.length);
        digest.doFinal(h, 0);
        key = h;
    }

    @Override
    public byte[] getKey() {
        return key;
    }
}

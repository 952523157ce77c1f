package com.torrevex.cashewnut.crypto;

/**
 * getKey will always return the same key.
 */
public interface KeyProvider {
    byte[] getKey();
}

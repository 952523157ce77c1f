/*
 * Holds a message's plain text, which JsonUtils fills after decryption.
 */
package com.torrevex.cashewnut.model;

public class MessageDetails {
	public String text;
}

/*
 * Carries a parsed attachment's message id, which stays -1 until set.
 */
package com.torrevex.cashewnut.model;

public class ParsedAttachment {
	public int messageId = -1;
}

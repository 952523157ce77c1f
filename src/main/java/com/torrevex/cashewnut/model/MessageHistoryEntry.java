package com.torrevex.cashewnut.model;

/** The last auto response sent to an address. */
public class MessageHistoryEntry {
	public String to;
	public String message;
	public long timestamp;
}

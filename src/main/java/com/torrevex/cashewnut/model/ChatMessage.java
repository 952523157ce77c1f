package com.torrevex.cashewnut.model;

/** The local row a group change leaves in the group's thread. */
public class ChatMessage extends MessageHeader {
	public String cashewId;
	public int version;
}

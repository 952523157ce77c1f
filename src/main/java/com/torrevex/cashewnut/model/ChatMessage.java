package com.torrevex.cashewnut.model;

/** The local row a group change leaves in the group's thread. */
public class ChatMessage extends Message2 {
	public String cashewId;
	public int version;
}

package com.torrevex.cashewnut.model;

/** One member of a message: who it went to and how far it got with them. */
public class ChatEntry {
	public int id = -1;
	public int messageId = -1;
	public String memberId;
	public int kind;
	public int role;
	public int status;
	public int readState;
	/** 1 once the member has acknowledged (unlocked) the message; the server counts a read too. */
	public int deliveryState;
	public int flag;

	public ChatEntry() {
	}

	public ChatEntry(FullMessage message) {
	}
}

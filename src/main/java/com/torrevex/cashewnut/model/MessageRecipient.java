package com.torrevex.cashewnut.model;

/** A status update for one message, sent to the server as "1" flags. */
public class MessageRecipient {
	public int messageId;
	public String folder;
	public String read;
	public String ack;
	public String sentFlag;
	public String receivedFlag;
	public String selfDeleted;
	public String recipientDeleted;
}

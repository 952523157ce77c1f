package com.torrevex.cashewnut.model;

/** A stored message handed to the notification. */
public class MessageEnvelope extends FullMessage {
	public static final int STATUS_LOCAL = MessageConstants.EVENT_UPDATED;
	public static final int MESSAGE_SENT = MessageConstants.EVENT_ADDED;
}

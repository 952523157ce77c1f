/*
 * Adds to Message the local state, retry, expiry, read-count and thread fields of a stored header;
 * markSent only overwrites the inherited timestamp.
 */
package com.torrevex.cashewnut.model;

public class MessageHeader extends Message {
	public int state;
	public int kind;
	public int chatType;
	public int retryLimit;
	public int retryDelay;
	/** Minutes a message lives once read; expiryTime is what is left of it. */
	public int expiry = -1;
	public long expiryTime;
	public int lastStatus;
	public int readCount;
	public int senderFlag;
	public int syncStatus;
	public int viewType;
	public long updatedTime;
	public long sentTime;
	/**
	 * Starts as "" so the length check in JsonUtils works even when nothing is set.
	 */
	public String groupId = "";
	public String groupKey;
	public String threadId;
	public String clientId;
	public String subject;
	public String protocolVersion;
	public String typeTag = "";
	public String preview;

	public void markSent(long time) {
		timestamp = time;
	}
}

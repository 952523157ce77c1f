package com.torrevex.cashewnut.model;

import java.io.Serializable;

public class Message implements Serializable {
	public static final int CONTACT_UPDATE = 1;

	public int id = -1;
	public int type;
	public int status;
	/** Priority (0 high .. 3 low) or, for a call, 5 missed, 6 dialled, 7 received. */
	public int action;
	/** 3 marks a restricted message. */
	public int restriction;
	/** 1 when the sender asks for an acknowledgement and a receipt. */
	public int acknowledge;
	/** 2 plus the number of attachments: the status a sent message reaches. */
	public int finalStatus;
	public Integer serverId = -1;
	public String sender;
	public String remoteUserId;
	/** The addressee: the group id, or the list built by CallLogBuilder. */
	public String recipientList;
	public String content;
	public String payload;
	public long timestamp;
	public long scheduledTime;
	public long readTime = -1;

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** A scheduled message's body at its time; a message without a separate payload keeps its text. */
	public void prepareBody(String body) {
		if (body != null) content = body;
	}
}

/*
 * Collects the shared codes for message types, list events, header states, ChatEntry fields and
 * event names, and holds one message's header, text, recipients and attachments. Several codes are
 * aliases: TYPE_SINGLE equals TYPE_AUTO_RESPONSE (8), TYPE_CALL equals CALL_VOICE (3) and
 * MULTI_PARTY equals TYPE_GROUP (9).
 */
package com.torrevex.cashewnut.model;

import java.util.Vector;

/** A message as sent or received: the header, its text, recipients and attachments. */
public class FullMessage {
	// MessageHeader.type
	public static final int CONTACT_MESSAGE = 0;
	public static final int SIMPLE_EVENT = 1;
	public static final int GROUP_EVENT = 2;
	public static final int CALL_VOICE = 3;
	public static final int CALL_VIDEO = 4;
	public static final int TEXT_MESSAGE = 5;
	public static final int ANNOUNCEMENT = 6;
	public static final int TYPE_WELCOME = 7;
	public static final int TYPE_AUTO_RESPONSE = 8;
	/** Incoming messages of this type get no auto response. */
	public static final int TYPE_SINGLE = TYPE_AUTO_RESPONSE;
	public static final int TYPE_CALL = CALL_VOICE;
	// conversation type passed as the "type" extra
	public static final int TYPE_GROUP = 9;
	public static final int MULTI_PARTY = TYPE_GROUP;

	// list changes
	public static final int EVENT_NONE = 0;
	/**
	 * Values come from MessageConstants (1, 2, 3); the ACTION_, ADD_, UPDATE_ and DELETED names
	 * share them, so two of these names cannot be case labels in the same switch.
	 */
	public static final int EVENT_ADDED = MessageConstants.EVENT_ADDED;
	public static final int EVENT_UPDATED = MessageConstants.EVENT_UPDATED;
	public static final int EVENT_REMOVED = MessageConstants.EVENT_REMOVED;
	public static final int ACTION_ADD = EVENT_ADDED;
	public static final int ACTION_REMOVE = EVENT_REMOVED;
	public static final int ADD_ITEM = EVENT_ADDED;
	public static final int UPDATE_ITEM = EVENT_UPDATED;
	public static final int DELETED = EVENT_REMOVED;
	/**
	 * Continues the numbering after EVENT_REMOVED's 3.
	 */
	public static final int REFRESH_ITEM = 4;
	public static final int STOP_SEARCH = 5;
	public static final int ACTION_UPLOAD_PROGRESS = 6;
	public static final int ATTACHMENT_PROGRESS = ACTION_UPLOAD_PROGRESS;

	// MessageHeader.state
	public static final int STATE_NEW = 0;
	public static final int STATE_INCOMING = 1;
	public static final int STATE_OUTGOING = 2;
	public static final int STATE_CONFIRMED = 3;
	public static final int STATE_FAILED = 4;

	// MessageHeader.status; 0 sends the header first
	public static final int STATUS_QUEUED = 0;
	// ConversationItem.status
	public static final String STATUS_SENDING = "sending";
	public static final String STATUS_PENDING = "pending";
	public static final String TYPE_INCOMING = "received";
	/**
	 * "sent" comes from MessageConstants.SENT; the UNREAD_ names reuse the same two texts.
	 */
	public static final String TYPE_OUTGOING = MessageConstants.SENT;
	public static final String UNREAD_INCOMING = TYPE_INCOMING;
	public static final String UNREAD_OUTGOING = TYPE_OUTGOING;

	// ChatEntry
	public static final int STATUS_DEFAULT = 0;
	/**
	 * READ, DELIVERED, KIND_MESSAGE and ROLE_RECIPIENT are all 1, so a value only means something
	 * in the field it belongs to.
	 */
	public static final int READ = 1;
	public static final int DELIVERED = 1;
	public static final int KIND_MESSAGE = 1;
	public static final int KIND_ADDRESS = 2;
	public static final int ROLE_RECIPIENT = 1;

	// FullMessage.event
	public static final String STATUS_UPDATE = "status_update";
	public static final String STATUS_SYNC = "status_sync";

	public static final int SYNC_DELETE_LOCAL = 1;
	public static final int SYNC_DELETE = 2;
	public static final int TYPE_DATE_HEADER = 1;

	/**
	 * Parts start filled so that JsonUtils can write into the header and details directly.
	 */
	public MessageHeader header = new MessageHeader();
	public MessageDetails details = new MessageDetails();
	public Vector<ChatEntry> recipients = new Vector<ChatEntry>();
	public Vector<Attachment> attachments = new Vector<Attachment>();
	public int defaultState = STATE_NEW;
	public int messageType;
	/**
	 * Starts as ""; JsonUtils sets it from the header's "event".
	 */
	public String event = "";
}

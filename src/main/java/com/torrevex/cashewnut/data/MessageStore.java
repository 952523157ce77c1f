package com.torrevex.cashewnut.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.model.ChatMessage;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.model.MessageHeader;

import java.util.ArrayList;
import java.util.List;

import static com.torrevex.cashewnut.data.db.DatabaseHelper.lng;
import static com.torrevex.cashewnut.data.db.DatabaseHelper.num;
import static com.torrevex.cashewnut.data.db.DatabaseHelper.text;

/**
 * Rows of the message table: one per message header (sent, received, call log or group change).
 */
public class MessageStore {

	/**
	 * The columns a message fills; a plain Message leaves the MessageHeader columns as they are.
	 */
	public static ContentValues values(Message m) {
		ContentValues v = new ContentValues();
		v.put("server_id", m.serverId);
		v.put("sender", m.sender);
		v.put("type", m.type);
		v.put("status", m.status);
		v.put("action", m.action);
		v.put("restriction", m.restriction);
		v.put("acknowledge", m.acknowledge);
		v.put("final_status", m.finalStatus);
		v.put("remote_user_id", m.remoteUserId);
		v.put("recipient_list", m.recipientList);
		v.put("content", m.content);
		v.put("payload", m.payload);
		v.put("timestamp", m.timestamp);
		v.put("schedule_time", m.scheduledTime);
		v.put("read_time", m.readTime);
		if (m instanceof MessageHeader) {
			MessageHeader h = (MessageHeader) m;
			v.put("thread_id", h.threadId);
			v.put("group_id", h.groupId);
			v.put("state", h.state);
			v.put("last_status", h.lastStatus);
			v.put("subject", h.subject);
			v.put("protocol_version", h.protocolVersion);
			v.put("sync_status", h.syncStatus);
			v.put("kind", h.kind);
			v.put("chat_type", h.chatType);
			v.put("retry_limit", h.retryLimit);
			v.put("retry_delay", h.retryDelay);
			v.put("expiry", h.expiry);
			v.put("expiry_time", h.expiryTime);
			v.put("read_count", h.readCount);
			v.put("sender_flag", h.senderFlag);
			v.put("updated_time", h.updatedTime);
			v.put("sent_time", h.sentTime);
			v.put("group_key", h.groupKey);
			v.put("client_params", h.clientId);
			v.put("type_tag", h.typeTag);
		}
		if (m instanceof ChatMessage) {
			v.put("cashew_id", ((ChatMessage) m).cashewId);
			v.put("version", ((ChatMessage) m).version);
		}
		return v;
	}

	/**
	 * Reads the row under the cursor. Rows come back as ChatMessage, the most derived message
	 * type, so any caller's type holds them.
	 */
	public static ChatMessage read(Cursor c) {
		ChatMessage m = new ChatMessage();
		m.id = num(c, "id");
		m.serverId = num(c, "server_id");
		m.sender = text(c, "sender");
		m.type = num(c, "type");
		m.status = num(c, "status");
		m.action = num(c, "action");
		m.restriction = num(c, "restriction");
		m.acknowledge = num(c, "acknowledge");
		m.finalStatus = num(c, "final_status");
		m.remoteUserId = text(c, "remote_user_id");
		m.recipientList = text(c, "recipient_list");
		m.content = text(c, "content");
		m.payload = text(c, "payload");
		m.timestamp = lng(c, "timestamp");
		m.scheduledTime = lng(c, "schedule_time");
		m.readTime = lng(c, "read_time");
		m.threadId = text(c, "thread_id");
		m.groupId = text(c, "group_id");
		m.state = num(c, "state");
		m.lastStatus = num(c, "last_status");
		m.subject = text(c, "subject");
		m.protocolVersion = text(c, "protocol_version");
		m.syncStatus = num(c, "sync_status");
		m.kind = num(c, "kind");
		m.chatType = num(c, "chat_type");
		m.retryLimit = num(c, "retry_limit");
		m.retryDelay = num(c, "retry_delay");
		m.expiry = num(c, "expiry");
		m.expiryTime = lng(c, "expiry_time");
		m.readCount = num(c, "read_count");
		m.senderFlag = num(c, "sender_flag");
		m.updatedTime = lng(c, "updated_time");
		m.sentTime = lng(c, "sent_time");
		m.groupKey = text(c, "group_key");
		m.clientId = text(c, "client_params");
		m.typeTag = text(c, "type_tag");
		m.cashewId = text(c, "cashew_id");
		m.version = num(c, "version");
		return m;
	}

	/**
	 * Reads every row of the query into a list of the caller's message type.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Message> List<T> list(String sql, String... args) {
		List<T> list = new ArrayList<T>();
		Cursor c = DatabaseHelper.getDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				list.add((T) read(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The first row of the query, or null.
	 */
	public static ChatMessage first(String sql, String... args) {
		List<ChatMessage> list = list(sql, args);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * A message by its local row id (isLocal) or by its server id; null when there is none. A
	 * server id of 0 or below (-1: not sent yet) names no message.
	 */
	public static ChatMessage getMessage(int id, boolean isLocal) {
		if (!isLocal && id <= 0) return null;
		return first("SELECT * FROM message WHERE " + (isLocal ? "id" : "server_id") + " = ?", String.valueOf(id));
	}

	public static ChatMessage getMessageByServerId(int id, boolean isLocal) {
		return getMessage(id, isLocal);
	}

	/**
	 * Rewrites the row with this local id from the message.
	 */
	public static int updateMessage(Message message, int id) {
		return DatabaseHelper.getDatabase().update("message", values(message), "id = ?", new String[] {String.valueOf(id)});
	}

	public static int saveMessage(Message message, int id) {
		return updateMessage(message, id);
	}

	public static int store(Message message, int id) {
		return updateMessage(message, id);
	}

	/**
	 * Inserts a message row; a message without a thread id joins the thread of its recipient
	 * list (CallLogBuilder's key, or the group id) or else of its group.
	 */
	public static long insert(Message message) {
		ContentValues v = values(message);
		if (v.get("thread_id") == null) {
			v.put("thread_id", message.recipientList != null ? message.recipientList : v.getAsString("group_id"));
			if (message instanceof MessageHeader) ((MessageHeader) message).threadId = v.getAsString("thread_id");
		}
		return DatabaseHelper.getDatabase().insert("message", null, v);
	}

	/**
	 * Stores the header and its recipients; returns the new local id (also set on the header and
	 * on each recipient), or -1.
	 */
	public static int insertMessage(FullMessage message) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		db.beginTransaction();
		try {
			int id = (int) insert(message.header);
			if (id != -1) {
				message.header.id = id;
				CallNotifier.getInstance().addEntries(message.recipients, id);
			}
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}
}

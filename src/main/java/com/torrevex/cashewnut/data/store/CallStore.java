package com.torrevex.cashewnut.data.store;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.ChatMessage;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.model.MessageHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages by thread: the thread list with each thread's last message and unread count, pages
 * of a conversation, call logs. A message marked deleted (sync_status above 0) is left out of
 * what the screens show.
 */
public class CallStore {
	private static CallStore instance;

	/** Rows the screens show: not deleted. */
	private static final String SHOWN = "SELECT * FROM message WHERE sync_status <= 0";
	private static final String NEWEST = " ORDER BY timestamp DESC, id DESC";

	public static synchronized CallStore getInstance() {
		if (instance == null) instance = new CallStore();
		return instance;
	}

	/**
	 * The newest shown message of each thread, newest thread first.
	 */
	public List<MessageHeader> getThreads() {
		return MessageStore.list(SHOWN + " AND id = (SELECT t.id FROM message t WHERE t.thread_id = message.thread_id"
				+ " AND t.sync_status <= 0 ORDER BY t.timestamp DESC, t.id DESC LIMIT 1)" + NEWEST);
	}

	/**
	 * The newest message of the thread that the user may see: sent by the user, or due.
	 */
	public MessageHeader getLatestMessage(String threadId, String userId) {
		return MessageStore.first(SHOWN + " AND thread_id = ? AND (sender = ? OR schedule_time <= ?)" + NEWEST + " LIMIT 1",
				threadId, userId, String.valueOf(System.currentTimeMillis()));
	}

	public MessageHeader getLastVisibleMessage(String threadId, String userId) {
		return getLatestMessage(threadId, userId);
	}

	/**
	 * The newest shown message of the thread, or null when none is left.
	 */
	public MessageHeader getLastMessage(String threadId) {
		return MessageStore.first(SHOWN + " AND thread_id = ?" + NEWEST + " LIMIT 1", threadId);
	}

	/**
	 * Due messages of the thread from others whose recipient entry for the user is not read yet.
	 */
	public int getUnreadCount(String userId, String threadId) {
		return unread(" AND m.thread_id = ?", userId, threadId);
	}

	/**
	 * The user's unread messages in all threads.
	 */
	public int getUnreadCount(String userId) {
		return unread("", userId);
	}

	private int unread(String where, String userId, String... more) {
		String[] args = new String[3 + more.length];
		args[0] = userId;
		args[1] = String.valueOf(FullMessage.READ);
		args[2] = String.valueOf(System.currentTimeMillis());
		System.arraycopy(more, 0, args, 3, more.length);
		return (int) DatabaseUtils.longForQuery(DatabaseHelper.getDatabase(),
				"SELECT COUNT(DISTINCT m.id) FROM message m JOIN recipients r ON r.message_id = m.id"
						+ " WHERE r.member_id = ?1 AND r.read_state < ?2 AND m.schedule_time <= ?3"
						+ " AND (m.sender IS NULL OR m.sender != ?1) AND m.sync_status <= 0" + where, args);
	}

	/** Every message row; columns as in the table (ChatsFragment reads 1, 2 and 17). */
	public Cursor getAllMessagesCursor() {
		return DatabaseHelper.getDatabase().rawQuery("SELECT * FROM message", null);
	}

	/** The messages the user received; columns as in the table (0, 2, 8, 9, 17). */
	public Cursor getMessagesCursor(String userId) {
		return DatabaseHelper.getDatabase().rawQuery("SELECT * FROM message WHERE sender IS NULL OR sender != ?",
				new String[] {userId});
	}

	/** Shown messages newer than the time. */
	public List<MessageHeader> getMessagesSince(Long time) {
		return MessageStore.list(SHOWN + " AND timestamp > ?" + NEWEST, String.valueOf(time));
	}

	/** A page of 20 shown messages of the thread, newest first, from the offset. */
	public List<MessageHeader> getMessages(String threadId, int offset) {
		return MessageStore.list(SHOWN + " AND thread_id = ?" + NEWEST + " LIMIT 20 OFFSET ?", threadId, String.valueOf(offset));
	}

	/** The shown messages of the thread, oldest first. */
	public List<Message> getMessagesByThread(String threadId) {
		return MessageStore.list(SHOWN + " AND thread_id = ? ORDER BY timestamp, id", threadId);
	}

	public List<MessageHeader> getMessagesForThread(String threadId) {
		return MessageStore.list(SHOWN + " AND thread_id = ? ORDER BY timestamp, id", threadId);
	}

	/** The rows a caller's own SELECT on the message table returns. */
	public List<Message> getMessages(String sql) {
		return MessageStore.list(sql);
	}

	public List<MessageHeader> query(String sql) {
		return MessageStore.list(sql);
	}

	public ChatMessage getMessage(int id) {
		return MessageStore.getMessage(id, true);
	}

	public ChatMessage getMessage(int id, boolean isLocal) {
		return MessageStore.getMessage(id, isLocal);
	}

	public MessageHeader getCall(int id, boolean isLocal) {
		return MessageStore.getMessage(id, isLocal);
	}

	public long insertMessage(Message message) {
		return MessageStore.insert(message);
	}

	public long insertCall(MessageHeader message) {
		return MessageStore.insert(message);
	}

	public int updateMessage(Message message) {
		return MessageStore.updateMessage(message, message.id);
	}

	public int getMessageCount() {
		return (int) DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "message");
	}

	/** The highest server id stored, or -1 (the point a message sync starts from). */
	public long getLastMessageId(String accountId) {
		return DatabaseUtils.longForQuery(DatabaseHelper.getDatabase(), "SELECT IFNULL(MAX(server_id), -1) FROM message", null);
	}

	public List<Integer> getIds() {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT id FROM message", null);
		try {
			while (c.moveToNext()) ids.add(c.getInt(0));
		} finally {
			c.close();
		}
		return ids;
	}

	public List<Integer> getCallIds() {
		return getIds();
	}

	public void deleteAll() {
		DatabaseHelper.getDatabase().delete("message", null, null);
	}

	public void clearCalls() {
		deleteAll();
	}
}

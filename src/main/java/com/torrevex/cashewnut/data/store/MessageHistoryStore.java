/*
 * Keeps rows of the message_history table, each with an address, a time as a long and a message
 * text, in the shared database. Reads list all rows in id order, and writes go through values(),
 * either as a new row or over the rows for an address.
 */
package com.torrevex.cashewnut.data.store;

import android.content.ContentValues;
import android.database.Cursor;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.MessageHistoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The auto responses sent: one entry per address with the time and text of the last one.
 */
public class MessageHistoryStore {
	private static MessageHistoryStore instance;

	public static synchronized MessageHistoryStore getInstance() {
		if (instance == null) instance = new MessageHistoryStore();
		return instance;
	}

	public List<MessageHistoryEntry> getMessageHistory() {
		List<MessageHistoryEntry> list = new ArrayList<MessageHistoryEntry>();
		Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT to_address, timestamp, message FROM message_history ORDER BY id", null);
		try {
			while (c.moveToNext()) {
				MessageHistoryEntry e = new MessageHistoryEntry();
				// Columns are read by position, so these indexes must follow the order of the
				// SELECT list.
				e.to = c.getString(0);
				e.timestamp = c.getLong(1);
				e.message = c.getString(2);
				list.add(e);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static ContentValues values(String to, long timestamp, String message) {
		ContentValues v = new ContentValues();
		v.put("to_address", to);
		v.put("timestamp", timestamp);
		v.put("message", message);
		return v;
	}

	public long insertMessageHistory(String to, long timestamp, String message) {
		return DatabaseHelper.getDatabase().insert("message_history", null, values(to, timestamp, message));
	}

	public int updateMessageHistory(String to, long timestamp, String message) {
		// Every row whose to_address equals the address exactly is rewritten; 0 is returned when
		// none match, and no row is added then.
		return DatabaseHelper.getDatabase().update("message_history", values(to, timestamp, message), "to_address = ?", new String[] {to});
	}
}

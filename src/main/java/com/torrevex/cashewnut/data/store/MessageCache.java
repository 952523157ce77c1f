/*
 * Empties the message_body table in the shared database; the single instance holds no state of its
 * own.
 */
package com.torrevex.cashewnut.data.store;

import com.torrevex.cashewnut.data.db.DatabaseHelper;

/**
 * The stored texts of the messages (message_body).
 */
public class MessageCache {
	private static MessageCache instance;

	public static synchronized MessageCache getInstance() {
		if (instance == null) instance = new MessageCache();
		return instance;
	}

	public void clear() {
		DatabaseHelper.getDatabase().delete("message_body", null, null);
	}
}

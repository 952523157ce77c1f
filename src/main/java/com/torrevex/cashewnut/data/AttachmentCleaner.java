package com.torrevex.cashewnut.data;

import android.database.Cursor;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.FullMessage;

import java.io.File;

/**
 * Removes the attachments of a message, reads a message's text, and clears files a new message
 * must not inherit.
 */
public class AttachmentCleaner {

	/** Deletes the attachment rows of the message. */
	public static int deleteAttachments(int messageId) {
		return DatabaseHelper.getDatabase().delete("attachments", "message_id = ?", new String[] {String.valueOf(messageId)});
	}

	public static int deleteAttachmentsFor(int messageId) {
		return deleteAttachments(messageId);
	}

	/** The stored text of the message, or "". */
	public static String getMessageBody(int messageId) {
		Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT body FROM message_body WHERE message_id = ?",
				new String[] {String.valueOf(messageId)});
		try {
			return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	/**
	 * Readies a received message's attachments for fetching: files named after its local id
	 * ("<id>_..."), left behind by an earlier database, are removed so that they are not taken
	 * for this message's. Does nothing when fetch is false (a welcome message).
	 */
	public void receive(FullMessage message, int messageId, boolean fetch) {
		if (!fetch || message.attachments.isEmpty()) return;
		for (String name : new String[] {"attachment", "Media", ".MediaRestCashew"}) {
			File[] files = AttachmentStore.folder(name).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().startsWith(messageId + "_")) files[i].delete();
			}
		}
	}
}

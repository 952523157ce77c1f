package com.torrevex.cashewnut.data;

import android.content.ContentValues;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.FullMessage;

/**
 * Stores the text of a message (its details) apart from the header row.
 */
public class WebAttachment {

	public void store(FullMessage message, int messageId) {
		ContentValues v = new ContentValues();
		v.put("message_id", messageId);
		v.put("body", message.details.text);
		DatabaseHelper.getDatabase().replace("message_body", null, v);
	}
}

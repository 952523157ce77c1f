package com.torrevex.cashewnut.db;

import android.database.sqlite.SQLiteDatabase;

import com.torrevex.cashewnut.data.AttachmentCleaner;
import com.torrevex.cashewnut.data.AttachmentStore;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.WebAttachment;
import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;

/**
 * A whole message as stored: header, text, recipients and attachments.
 */
public class MessageRecords {

	/** Stores all parts of the message; returns its local id, or -1. */
	public int insertMessage(FullMessage message) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		db.beginTransaction();
		try {
			// the header's type is what is stored and sent (an auto response's TYPE_AUTO_RESPONSE)
			message.header.type = message.messageType;
			int id = MessageStore.insertMessage(message);
			if (id != -1) {
				new WebAttachment().store(message, id);
				AttachmentStore.save(message, id);
			}
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	/** The stored message with this local id, or null. */
	public FullMessage loadMessage(int id) {
		MessageHeader header = MessageStore.getMessage(id, true);
		if (header == null) return null;
		FullMessage message = new FullMessage();
		message.header = header;
		message.messageType = header.type;
		message.details.text = AttachmentCleaner.getMessageBody(id);
		message.recipients = CallNotifier.getInstance().getRecipients(id);
		for (Integer attachmentId : AttachmentStore.getAttachmentIds(id)) {
			Attachment a = AttachmentStore.getAttachment(attachmentId);
			if (a != null) message.attachments.add(a);
		}
		return message;
	}
}

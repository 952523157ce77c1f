package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.model.MessageRecipient;
import com.torrevex.cashewnut.network.ReceiptSender;

import java.util.Vector;

/**
 * Sends the queued status changes of messages (read, deleted, ...) to the server.
 */
public final class DataManager {

	public final void syncPending(Vector<MessageRecipient> pending) {
		ReceiptSender.getInstance().send(pending);
	}
}

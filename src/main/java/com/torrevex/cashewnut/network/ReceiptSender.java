/*
 * Keeps one lazily created instance: initialize is synchronized so concurrent first calls create
 * only one, and getInstance calls it every time. send builds the payload with StatusJsonBuilder
 * and dispatches it only when that text is non-empty, under a new "status-" request id with no
 * file.
 */
package com.torrevex.cashewnut.network;

import com.torrevex.cashewnut.json.StatusJsonBuilder;
import com.torrevex.cashewnut.messaging.MessageEventHub;
import com.torrevex.cashewnut.model.MessageRecipient;

import java.util.Vector;

/**
 * Sends message statuses as one cmd "4" request; the server applies them and tells the senders.
 */
public final class ReceiptSender {
	private static ReceiptSender instance = null;

	public static synchronized void initialize() {
		if (instance == null) instance = new ReceiptSender();
	}

	public static ReceiptSender getInstance() {
		initialize();
		return instance;
	}

	public final void send(Vector<MessageRecipient> recipients) {
		String data = StatusJsonBuilder.buildMessagesStatusJson(recipients);
		if (!data.equals("")) MessageEventHub.dispatchMessage(data, "status-" + MessageEventHub.nextId(), 0, null);
	}
}

package com.torrevex.cashewnut.data;

import com.torrevex.cashewnut.model.Message2;

/**
 * Rewrites a stored message from a newer copy of its header.
 */
public class MessageUpdater {

	public int update(Message2 message) {
		return MessageStore.updateMessage(message, message.id);
	}
}

package com.torrevex.cashewnut.data;

import com.torrevex.cashewnut.model.MessageHeader;

/**
 * Rewrites a stored message from a newer copy of its header.
 */
public class MessageUpdater {

	public int update(MessageHeader message) {
		return MessageStore.updateMessage(message, message.id);
	}
}

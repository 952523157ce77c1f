package com.torrevex.cashewnut.connection.amqp;

import com.torrevex.cashewnut.messaging.MessageEventHub;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.sync.MessageDispatcher;
import com.torrevex.cashewnut.util.Logger;

/**
 * Hands every delivery of the user's queue (server pushes keyed by type, replies keyed by request
 * id) to the dispatcher's listeners and to the event hub's listeners; each keeps its own keys.
 */
final class MessageHandler {
	final void handle(String key, String payload) {
		if (key == null) key = "";
		try {
			// creates the reply handlers that register with the hub
			OutboundManager.getInstance();
			MessageDispatcher.getInstance().dispatch(key, payload);
		} catch (Exception ex) {
			Logger.log("MessageHandler" + ex.getMessage());
		}
		try {
			MessageEventHub.getInstance().notifyListeners(key, payload);
		} catch (Exception ex) {
			Logger.log("MessageHandler" + ex.getMessage());
		}
	}
}

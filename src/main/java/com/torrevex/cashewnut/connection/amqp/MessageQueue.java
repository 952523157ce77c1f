package com.torrevex.cashewnut.connection.amqp;

import com.torrevex.cashewnut.connection.OutgoingMessage;
import com.rabbitmq.client.Connection;

import java.util.Vector;

/**
 * Base of the queue workers: the attachments waiting for upload and the reader's hand-off.
 */
abstract class MessageQueue extends AmqpReceiverClient {
	protected static Vector<OutgoingMessage> messageQueue = new Vector<OutgoingMessage>();
	protected volatile boolean running = true;
	private final Connection own = connection;

	protected final void onMessage(String message, String convId) {
		if (messageHandler != null) messageHandler.handle(convId, message);
	}

	/**
	 * 2: a delivery was read; 3: reading stopped.
	 */
	protected final void setStatus(String convId, int status) {
		AmqpManager.responseStatus = status;
	}

	/**
	 * Acknowledges on this reader's own channel: after a reconnect the tag means nothing on the new one.
	 */
	protected final void ack(long tag) throws java.io.IOException {
		synchronized (AmqpClient.class) {
			if (own == connection) channel.basicAck(tag, false);
		}
	}

	protected final void handleConnectionLost() {
		running = false;
		// a reader of an older connection leaves the current one alone, even one being opened now
		synchronized (AmqpClient.class) {
			if (own == connection) close();
		}
	}
}

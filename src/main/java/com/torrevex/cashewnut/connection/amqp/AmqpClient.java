/*
 * A lazily built singleton over static connection state shared through AmqpReceiverClient.
 * checkConnection opens the connection, the channel, both queues and the consumer in that order.
 * reconnect reruns it on a fresh thread and then flushes AmqpManager's waiting messages.
 */
package com.torrevex.cashewnut.connection.amqp;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.util.Logger;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

/**
 * The AMQP connection of the signed-in user: it declares the user's own queue and starts the
 * AmqpReader on it.
 */
public final class AmqpClient extends AmqpReceiverClient {
	private static AmqpClient instance = null;

	public static synchronized AmqpClient getInstance() {
		if (instance == null) instance = new AmqpClient();
		return instance;
	}

	public static boolean isConnected() {
		// All four checks must hold, because the flag can stay true after the broker has closed
		// the connection.
		return connected && connection != null && connection.isOpen() && channel != null && channel.isOpen();
	}

	/**
	 * Connects when a user is signed in, the network is up and no open connection exists.
	 */
	public static synchronized boolean checkConnection() {
		if (isConnected()) return true;
		String user = AmqpManager.userId();
		if (user == null || user.trim().equals("") || !CashewnutApplication.isNetworkAvailable()) return false;
		try {
			// Closes any half-open leftovers first, so a stale channel or connection is not kept
			// beside the new one.
			getInstance().close();
			ConnectionFactory factory = new ConnectionFactory();
			factory.setHost(AppConfig.amqpHost);
			factory.setPort(AppConfig.amqpPort);
			factory.setUsername(AppConfig.amqpUser);
			factory.setPassword(AppConfig.amqpPassword);
			connection = factory.newConnection();
			channel = connection.createChannel();
			channel.queueDeclare(getInstance().rpcQueue, true, false, false, null);
			queueName = AmqpManager.queueOf(user);
			channel.queueDeclare(queueName, true, false, false, null);
			consumer = new QueueingConsumer(channel);
			// With autoAck false, each delivery waits for an explicit ack from the reader.
			channel.basicConsume(queueName, false, consumer);
			messageHandler = new MessageHandler();
			connected = true;
			new AmqpReader(queueName);
		} catch (Exception ex) {
			Logger.log("AmqpClient" + ex.getMessage());
			// A failure at any step leaves connected false, so AmqpManager.send keeps its messages
			// pending.
			connected = false;
		}
		return connected;
	}

	public final void reconnect() {
		new Thread("amqp-reconnect") {
			@Override
			public void run() {
				disconnect();
				// send(null) adds nothing, but it publishes whatever waited while offline.
				if (checkConnection()) AmqpManager.getInstance().send(null);
			}
		}.start();
	}

	public final void disconnect() {
		close();
	}
}

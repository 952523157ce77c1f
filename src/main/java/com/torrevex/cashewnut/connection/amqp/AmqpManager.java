package com.torrevex.cashewnut.connection.amqp;

import com.torrevex.cashewnut.connection.OutgoingMessage;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.util.Logger;
import com.rabbitmq.client.AMQP;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes requests to rpc_queue: the body is the request JSON, the correlation id the request
 * id, the reply queue the user's own queue; headers "user" and "auth_key" name the sender.
 * Messages wait in pendingMessages while there is no connection.
 */
public final class AmqpManager extends AmqpReceiverClient {
	private static AmqpManager instance = null;
	static volatile int responseStatus = 0;
	private static volatile boolean requestConnected = false;
	private static AttachmentUploader uploader = null;

	public static synchronized AmqpManager getInstance() {
		if (instance == null) instance = new AmqpManager();
		return instance;
	}

	public static boolean isRequestConnected() {
		return requestConnected && AmqpClient.isConnected();
	}

	public static boolean isResponseConnected() {
		return responseStatus != 3 && AmqpClient.isConnected();
	}

	static String userId() {
		try {
			Account account = AccountStore.getInstance().getAccount();
			return account == null ? null : account.cashewId;
		} catch (Exception ex) {
			return null;
		}
	}

	static String queueOf(String user) {
		return "user_" + user.trim().toLowerCase();
	}

	public final String getAuthKey() {
		return AccountApi.getAuthKey();
	}

	static AMQP.BasicProperties properties(String id, String replyTo, String type) {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("user", "" + userId());
		headers.put("auth_key", "" + getInstance().getAuthKey());
		return new AMQP.BasicProperties.Builder().correlationId(id).replyTo(replyTo).type(type).headers(headers).build();
	}

	/**
	 * Queues the message (null queues nothing) and publishes all waiting messages in order.
	 */
	public final synchronized void send(OutgoingMessage message) {
		if (message != null) pendingMessages.add(message);
		if (pendingMessages.size() == 0 || !AmqpClient.checkConnection()) return;
		while (pendingMessages.size() > 0) {
			if (!publish(pendingMessages.elementAt(0))) return;
			pendingMessages.removeElementAt(0);
		}
	}

	public final void sendMessage(OutgoingMessage message) {
		send(message);
	}

	/**
	 * Queues an attachment for AttachmentUploader, which uploads the file and then publishes the
	 * message with the uploaded name.
	 */
	public final synchronized void sendFileMessage(OutgoingMessage message) {
		MessageQueue.messageQueue.add(message);
		if (uploader == null || uploader.worker == null || !uploader.worker.isAlive()) {
			uploader = new AttachmentUploader(message.requestId);
			uploader.worker = new Thread(uploader, "attachments");
			uploader.worker.start();
		}
	}

	public final synchronized boolean publish(OutgoingMessage message) {
		try {
			if (!AmqpClient.checkConnection()) return false;
			channel.basicPublish("", rpcQueue, properties(message.requestId, queueName, "request"), message.body.getBytes("UTF-8"));
			requestConnected = true;
			return true;
		} catch (Exception ex) {
			Logger.log("AmqpManager" + ex.getMessage());
			requestConnected = false;
			return false;
		}
	}

	public final void disconnect(OutgoingMessage message) {
		send(message);
		AmqpClient.getInstance().disconnect();
	}
}

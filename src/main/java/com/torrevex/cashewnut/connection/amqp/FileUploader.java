package com.torrevex.cashewnut.connection.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Uploads a file to rpc_queue as one "upload" message and waits for the reply
 * {"status":0,"uploaded_file_name":...} on a queue of its own.
 */
final class FileUploader {
	static String TAG = "FileUploader";

	/**
	 * fileName is the request id ("attach-<local message id>-..."), which names the progress row.
	 */
	final String upload(String path, String fileName) throws Exception {
		File file = new File(path);
		UploadProgress progress = new UploadProgress();
		progress.totalSize = Math.max(1, file.length());
		try {
			progress.state = Integer.parseInt(fileName.split("-")[1]);
		} catch (Exception ex) {
			progress.state = -1;
		}
		ProgressCallback callback = new UploadProgressListener(this, progress);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				callback.onProgress(out.size());
			}
		} finally {
			in.close();
		}
		if (!AmqpClient.checkConnection()) return null;
		Channel ch = AmqpReceiverClient.connection.createChannel();
		try {
			String replyQueue = ch.queueDeclare().getQueue();
			QueueingConsumer replies = new QueueingConsumer(ch);
			ch.basicConsume(replyQueue, true, replies);
			ch.basicPublish("", "rpc_queue", AmqpManager.properties(fileName, replyQueue, "upload"), out.toByteArray());
			QueueingConsumer.Delivery delivery = replies.nextDelivery(60000);
			return delivery == null ? null : new String(delivery.getBody(), "UTF-8");
		} finally {
			ch.close();
		}
	}
}

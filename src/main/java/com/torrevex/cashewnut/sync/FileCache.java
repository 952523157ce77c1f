/*
 * Registers with MessageDispatcher and handles the replies to attachment requests whose request
 * ids are in attachmentIds. onMessage maps the request id to the stored message and runs a
 * FileTask with the target path and the payload. setFile checks the status, decrypts the Base64
 * data with the message's key and writes the file. It then reports 100% progress to the active
 * screen and posts EVENT_2 with the message. A failure in either method logs the error and drops
 * the request id.
 */
package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.connection.amqp.UploadProgress;
import com.torrevex.cashewnut.crypto.AesCipher;
import com.torrevex.cashewnut.crypto.Base64Strings;
import com.torrevex.cashewnut.crypto.KeyProvider;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.protocol.MessageFormatter;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;

import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Takes the answers to attachment requests (cmd "6"): {"status":0,"msg_id","attachment_name",
 * "size","data": Base64 of the encrypted file}: the file is decrypted with the message's key and
 * kept as attachment/<local id>_0.txt, where AttachmentStore.resolveFile finds it.
 */
public final class FileCache implements MessageListener {
	static String LOG_TAG = "FileCache";
	/** request id -> server message id */
	public HashMap<String, String> attachmentIds = new HashMap<String, String>();

	/**
	 * Because it registers in the constructor, each new FileCache receives dispatched messages
	 * from then on.
	 */
	public FileCache() {
		MessageDispatcher.getInstance().addListener(this);
	}

	@Override
	public final void onMessage(String key, String payload) {
		// Payloads whose request id is not in the map are ignored.
		if (!attachmentIds.containsKey(key)) return;
		try {
			JSONObject body = new JSONObject(payload);
			// The map holds the server message id as a string, so a non-numeric value throws
			// NumberFormatException and the entry is dropped.
			MessageHeader message = new MessageStore().getMessageByServerId(Integer.parseInt(attachmentIds.get(key)), false);
			String path = MediaUtils.getDirectory("attachment") + message.id + "_0.txt";
			new FileTask(this, path, key, body).run();
		} catch (Exception ex) {
			Logger.log(LOG_TAG + ex.getMessage());
			attachmentIds.remove(key);
		}
	}

	final void setFile(String key, JSONObject body) {
		try {
			// A missing or non-zero status is turned into an exception, so the catch below removes
			// the request id.
			if (body.optInt("status", -1) != 0) throw new Exception("no attachment " + body);
			MessageHeader message = new MessageStore().getMessageByServerId(Integer.parseInt(attachmentIds.get(key)), false);
			// Recipients come from CallNotifier by the local message id, so the key is derived the
			// same way MessageFormatter derives it for the message.
			KeyProvider kp = MessageFormatter.getKeyProvider("1", message.sender, CallNotifier.getInstance().getRecipients(message.id), message.groupId);
			byte[] plain = AesCipher.decryptTrimmed(kp, Base64Strings.decodeBase64(body.getString("data")), false);
			FileOutputStream out = new FileOutputStream(MediaUtils.getDirectory("attachment") + message.id + "_0.txt");
			// At most "size" bytes are written, which cuts off any extra decrypted bytes. For
			// example, size 10 with 16 decrypted bytes writes 10, and a missing size writes all of
			// them.
			out.write(plain, 0, (int) Math.min(plain.length, body.optLong("size", plain.length)));
			out.close();
			UploadProgress progress = new UploadProgress();
			progress.state = message.id;
			progress.jobId = 1;
			progress.percent = 100;
			if (CashewnutActivity.activeInstance != null)
				CashewnutActivity.activeInstance.updateUploadProgress(progress, FullMessage.ATTACHMENT_PROGRESS);
			EventBus.getInstance().post(EventBus.EVENT_2, new Object[] { message });
		} catch (Exception ex) {
			// a failed request may be sent again
			Logger.log(LOG_TAG + ex.getMessage());
			attachmentIds.remove(key);
		}
	}
}

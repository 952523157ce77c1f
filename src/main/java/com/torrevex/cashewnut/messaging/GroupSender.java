package com.torrevex.cashewnut.messaging;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.crypto.AesCipher;
import com.torrevex.cashewnut.crypto.KeyProvider;
import com.torrevex.cashewnut.data.AttachmentStore;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.protocol.MessageFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Sends the attachments of a message whose header the server has stored: status 2 + n sends
 * attachment n. The file goes out encrypted with the message's key (AesCipher.encryptPadded,
 * zero padding to 16 bytes); once uploaded, cmd "5" tells the server its name and
 * ServerReplyHandler takes the reply.
 */
final class GroupSender {
	static ServerReplyHandler replyHandler = null;

	GroupSender() {
		replyHandler = new ServerReplyHandler();
	}

	static void sendPending(int messageId) {
		try {
			MessageStore store = new MessageStore();
			MessageHeader header = store.getMessage(messageId, true);
			int index = header.status - 2;
			Vector ids = AttachmentStore.getAttachmentIds(messageId);
			if (index < 0 || index >= ids.size()) return;
			Attachment attachment = AttachmentStore.getAttachment((Integer) ids.elementAt(index));
			KeyProvider kp = MessageFormatter.getKeyProvider("1", header.sender, CallNotifier.getInstance().getRecipients(messageId), header.groupId);
			File file = new File(CashewnutApplication.application.getCacheDir(), "upload-" + messageId + "-" + index);
			FileOutputStream out = new FileOutputStream(file);
			out.write(AesCipher.encryptPadded(kp, Files.readAllBytes(new File(attachment.path).toPath())));
			out.close();
			String rid = "attach-" + messageId + "-" + MessageEventHub.nextId();
			header.status++;
			store.updateMessage(header, messageId);
			replyHandler.pendingIds.put(rid, messageId);
			// AttachmentUploader appends the uploaded name and AttachmentFormat.suffix()
			String body = "{\"cmd\":\"5\",\"data\":{\"msg_id\":" + header.serverId + ",\"index\":" + index + ",\"size\":" + attachment.size
					+ ",\"padding\":" + attachment.padding + ",\"mime\":" + JSONObject.quote("" + attachment.mimeType) + ",\"attachment_name\":\"";
			MessageEventHub.dispatchMessage(body, rid, 1, file.getPath());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

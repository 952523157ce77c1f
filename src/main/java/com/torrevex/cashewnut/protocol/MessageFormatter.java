/*
 * Turns an outgoing message into its cmd "1" request and encrypts or decrypts message text.
 * getKeyProvider picks the key source from the group id, or from the sender plus the sorted
 * recipients. encrypt wraps the AesCipher output as "enc1:" plus Base64. formatMessage builds the
 * header, the encrypted body and the attachment descriptions. FileCache calls the same
 * getKeyProvider, so a message's attachments are decrypted with a key derived the same way.
 */
package com.torrevex.cashewnut.protocol;

import com.torrevex.cashewnut.ResendMessageStore;
import com.torrevex.cashewnut.crypto.AesCipher;
import com.torrevex.cashewnut.crypto.Base64Strings;
import com.torrevex.cashewnut.crypto.HashtableKeyProvider;
import com.torrevex.cashewnut.crypto.KeyProvider;
import com.torrevex.cashewnut.crypto.PasswordKeyDerivation;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;

import java.io.File;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the cmd "1" request of a message and encrypts its text: AES (crypto/AesCipher) with a
 * key from the group id, or from the sender and the sorted recipients; the cipher text travels as
 * "enc1:" + Base64. Text without that prefix is plain and passes decrypt unchanged.
 */
public final class MessageFormatter {
	static final String PREFIX = "enc1:";

	/**
	 * A non-blank group id alone yields the key, trimmed, so every member of the group derives it
	 * from the same value. Without a group, a null sender gives null.
	 */
	public static KeyProvider getKeyProvider(String format, String sender, Vector<ChatEntry> recipients, String groupId) {
		if (groupId != null && groupId.trim().length() > 0) return new PasswordKeyDerivation(groupId.trim());
		if (sender == null) return null;
		// Recipient ids are trimmed and the sender's own id is dropped. The TreeSet sorts the rest
		// and removes repeats, so sender "a" with recipients ["c","b","a","b"] gives "b,c," with
		// the trailing comma kept. The same recipients in any order give the same key material.
		TreeSet<String> ids = new TreeSet<String>();
		for (int i = 0; recipients != null && i < recipients.size(); i++) {
			String id = recipients.elementAt(i).memberId;
			if (id != null && !id.trim().equals(sender.trim())) ids.add(id.trim());
		}
		StringBuilder others = new StringBuilder();
		for (String id : ids) others.append(id).append(',');
		// These three entries, the trimmed sender in slot 1, the joined recipient list in slot 2
		// and Boolean.TRUE in slot 3, are the credentials handed to HashtableKeyProvider.
		Hashtable<Integer, Object> cred = new Hashtable<Integer, Object>();
		cred.put(1, sender.trim());
		cred.put(2, others.toString());
		cred.put(3, Boolean.TRUE);
		return new HashtableKeyProvider(cred);
	}

	public static String encrypt(String text, KeyProvider keyProvider) throws Exception {
		// The text is encoded as UTF-8 before encryption. A null text would throw here, which is
		// why formatMessage passes "" in its place.
		return PREFIX + Base64Strings.encodeBase64(AesCipher.encryptPrefixed(keyProvider, text.getBytes("UTF-8")));
	}

	public static String decrypt(String message, KeyProvider keyProvider) throws Exception {
		// Null and unprefixed text come back unchanged, so plain and encrypted messages can go
		// through the same call.
		if (message == null || !message.startsWith(PREFIX)) return message;
		byte[] plain = AesCipher.decryptPrefixed(keyProvider, Base64Strings.decodeBase64(message.substring(PREFIX.length())));
		// A single byte of -1 from decryptPrefixed is treated as a failed decryption and thrown
		// instead of being returned as text.
		if (plain.length == 1 && plain[0] == -1) throw new Exception("cannot decrypt");
		return new String(plain, "UTF-8");
	}

	/**
	 * {"cmd":"1","data":{"header":{...},"body":{"content","format"},"attachments":[...]}}; "to"
	 * holds the group id of a group message, otherwise the recipients.
	 */
	public final String formatMessage(FullMessage message, String rid) throws Exception {
		MessageHeader h = message.header;
		// A header with a blank client id is first handed to ResendMessageStore.saveMessage.
		if (h.clientId == null || h.clientId.trim().equals("")) ResendMessageStore.getInstance().saveMessage(h);
		// A non-blank group id makes this a group message. "to" then holds only the trimmed group
		// id and the recipient list is left out; otherwise "to" lists each recipient's memberId.
		boolean group = h.groupId != null && h.groupId.trim().length() > 0;
		JSONArray to = new JSONArray();
		if (group) to.put(h.groupId.trim());
		for (int i = 0; !group && i < message.recipients.size(); i++) to.put(message.recipients.elementAt(i).memberId);
		JSONObject header = new JSONObject();
		header.put("id", "new");
		header.put("from", h.sender);
		header.put("to", to);
		header.put("group_id", group ? h.groupId.trim() : "");
		header.put("type", h.type);
		header.put("subject", new JSONObject().put("content", h.subject == null ? "" : h.subject));
		header.put("priority", h.action);
		header.put("restriction", h.restriction);
		header.put("acknowledge", h.acknowledge);
		header.put("expiry", h.expiry);
		header.put("scheduled_time", h.scheduledTime);
		header.put("creation_time", h.timestamp);
		// clientId is parsed as JSON object text and sent as client_params.
		header.put("client_params", new JSONObject(h.clientId));
		// Group messages take their key from the group id. Passing "" for the rest sends
		// getKeyProvider to the sender-and-recipients branch.
		KeyProvider kp = getKeyProvider("1", h.sender, message.recipients, group ? h.groupId : "");
		String text = message.details.text == null ? "" : message.details.text;
		JSONArray attachments = new JSONArray();
		for (int i = 0; i < message.attachments.size(); i++) {
			Attachment a = message.attachments.elementAt(i);
			// Each attachment is described only by its file name without the folders, its size,
			// its padding and its mime type (with null sent as ""); the file content is not part
			// of this request.
			attachments.put(new JSONObject().put("name", new File("" + a.path).getName()).put("size", a.size)
					.put("padding", a.padding).put("mime", a.mimeType == null ? "" : a.mimeType));
		}
		JSONObject data = new JSONObject();
		data.put("header", header);
		// The body carries the encrypted text, with format "1".
		data.put("body", new JSONObject().put("content", encrypt(text, kp)).put("format", "1"));
		data.put("attachments", attachments);
		return new JSONObject().put("cmd", "1").put("data", data).toString();
	}
}

/*
 * Turns a server message's JSON into a FullMessage: the "header" object fills the MessageHeader,
 * each recipient becomes a ChatEntry, each attachment an Attachment, and the body text is
 * decrypted with a key provider chosen from the body format, sender, recipients and group id. Both
 * status and finalStatus are set to 2 plus the attachment count, so a message with two attachments
 * gets 4. Any exception is printed and the partly filled message is still returned, so callers
 * never get null. getSyncTime and getTimestamp read only header.sync_time.
 */
package com.torrevex.cashewnut.json;

import com.torrevex.cashewnut.crypto.KeyProvider;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.model.ParsedAttachment;
import com.torrevex.cashewnut.protocol.MessageFormatter;
import com.torrevex.cashewnut.util.CallLogBuilder;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the messages the server delivers under "cashew_header":
 * {"header":{"id","from","to","group_id","type","folder","creation_timestamp","creation_time",
 * "sync_time","status","event","subject","client_params","priority","restriction","acknowledge",
 * "expiry","scheduled_time","sender_flag"},"body":{"content","format"},
 * "recipients":[{"id","read","delivered","flag"}],"attachments":[{"name","size","padding","mime"}]}.
 * The text is decrypted here, so stores keep plain text.
 */
public final class JsonUtils {

	public final FullMessage parseMessage(String json, String userId) {
		FullMessage message = new FullMessage();
		try {
			JSONObject root = new JSONObject(json);
			JSONObject h = root.getJSONObject("header");
			MessageHeader header = message.header;
			// getInt throws when "id" is absent or not a number, which skips every later step and
			// returns a message holding only its defaults.
			header.serverId = h.getInt("id");
			header.sender = h.optString("from");
			header.groupId = h.optString("group_id");
			// optString gives "" for a missing group_id, so only a non-empty id makes this a group
			// message.
			boolean group = header.groupId.length() > 0;
			header.groupKey = group ? header.groupId : null;
			header.type = h.optInt("type");
			// A missing priority falls back to 3, the lowest priority in Message.action's range.
			header.action = h.optInt("priority", 3);
			header.restriction = h.optInt("restriction");
			header.acknowledge = h.optInt("acknowledge");
			// A missing expiry or scheduled_time becomes -1.
			header.expiry = h.optInt("expiry", -1);
			header.scheduledTime = h.optLong("scheduled_time", -1);
			// Without creation_time the device's current time is used.
			header.setTimestamp(h.optLong("creation_time", System.currentTimeMillis()));
			header.senderFlag = h.optInt("sender_flag");
			// The subject is an object whose "content" holds the text; no subject gives "".
			header.subject = h.has("subject") ? h.getJSONObject("subject").optString("content") : "";
			// Only an object-valued client_params is kept, as its serialized text; any other value
			// leaves clientId unchanged.
			if (h.has("client_params") && h.get("client_params") instanceof JSONObject)
				header.clientId = h.getJSONObject("client_params").toString();
			message.event = h.optString("event");
			message.messageType = header.type;
			boolean own = header.sender.equals(userId);
			header.state = own ? FullMessage.STATE_OUTGOING : FullMessage.STATE_INCOMING;
			header.kind = FullMessage.KIND_MESSAGE;
			// Group messages are marked V2 and one-to-one messages V1.
			header.protocolVersion = group ? "V2" : "V1";
			JSONArray recipients = root.optJSONArray("recipients");
			Vector<String> ids = new Vector<String>();
			// The null check in the condition makes a missing recipients array give zero entries
			// instead of an exception.
			for (int i = 0; recipients != null && i < recipients.length(); i++) {
				JSONObject r = recipients.getJSONObject(i);
				ChatEntry entry = new ChatEntry(message);
				entry.memberId = r.getString("id");
				entry.kind = FullMessage.KIND_ADDRESS;
				entry.role = FullMessage.ROLE_RECIPIENT;
				entry.readState = r.optInt("read");
				entry.deliveryState = r.optInt("delivered");
				entry.flag = r.optInt("flag");
				message.recipients.addElement(entry);
				ids.add(entry.memberId);
			}
			// A group message is addressed by its group id; otherwise CallLogBuilder combines the
			// sender with the recipient ids, and that same text becomes the thread id.
			header.recipientList = group ? header.groupId : CallLogBuilder.build(header.sender, ids);
			header.threadId = header.recipientList;
			// For the user's own message the other party is the first recipient; for an incoming
			// one, or an own one with no recipients, it is the sender.
			header.remoteUserId = own && ids.size() > 0 ? ids.elementAt(0) : header.sender;
			JSONArray attachments = root.optJSONArray("attachments");
			for (int i = 0; attachments != null && i < attachments.length(); i++) {
				JSONObject a = attachments.getJSONObject(i);
				Attachment attachment = new Attachment(message);
				attachment.name = a.getString("name");
				attachment.size = a.optLong("size");
				attachment.padding = a.optInt("padding");
				attachment.mimeType = a.optString("mime");
				attachment.keyVersion = 1;
				message.attachments.addElement(attachment);
			}
			// a received message is complete
			header.status = header.finalStatus = 2 + message.attachments.size();
			JSONObject body = root.optJSONObject("body");
			String content = body == null ? "" : body.optString("content");
			// Without a body both the format and the content are "", and decryption still runs on
			// the empty text.
			KeyProvider kp = MessageFormatter.getKeyProvider(body == null ? "" : body.optString("format"), header.sender, message.recipients, header.groupId);
			// The decrypted text is kept both in details.text and in header.content.
			message.details.text = MessageFormatter.decrypt(content, kp);
			header.content = message.details.text;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return message;
	}

	public final FullMessage parseUpdate(String json, String userId) {
		return parseMessage(json, userId);
	}

	/**
	 * Returns "" when the text is not JSON or has no header, and "" also when sync_time is absent.
	 */
	public static String getSyncTime(String json) {
		try {
			return new JSONObject(json).getJSONObject("header").optString("sync_time");
		} catch (Exception ex) {
			return "";
		}
	}

	public static String getTimestamp(String json) {
		return getSyncTime(json);
	}

	/**
	 * Non-null when the message carries attachments.
	 */
	public static ParsedAttachment parseAttachment(String json, FullMessage message, String serverId) {
		return message.attachments.size() > 0 ? new ParsedAttachment() : null;
	}
}

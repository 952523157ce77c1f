package com.torrevex.cashewnut.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.ChatEntry;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.torrevex.cashewnut.data.db.DatabaseHelper.num;
import static com.torrevex.cashewnut.data.db.DatabaseHelper.text;

/**
 * The recipients of each message and how far the message got with each of them (read and
 * delivered states, flag, acknowledgement).
 */
public class CallNotifier {
	private static CallNotifier instance;

	public static synchronized CallNotifier getInstance() {
		if (instance == null) instance = new CallNotifier();
		return instance;
	}

	private static ContentValues values(ChatEntry e) {
		ContentValues v = new ContentValues();
		v.put("message_id", e.messageId);
		v.put("member_id", e.memberId);
		v.put("kind", e.kind);
		v.put("role", e.role);
		v.put("status", e.status);
		v.put("read_state", e.readState);
		v.put("delivery_state", e.deliveryState);
		v.put("flag", e.flag);
		return v;
	}

	/** The recipient rows of a message; column 2 is the member id (ChatsFragment). */
	public Cursor getRecipientsCursor(int messageId) {
		return DatabaseHelper.getDatabase().rawQuery("SELECT * FROM recipients WHERE message_id = ? ORDER BY id",
				new String[] {String.valueOf(messageId)});
	}

	public Vector<ChatEntry> getRecipients(int messageId) {
		Vector<ChatEntry> list = new Vector<ChatEntry>();
		Cursor c = getRecipientsCursor(messageId);
		try {
			while (c.moveToNext()) {
				ChatEntry e = new ChatEntry();
				e.id = num(c, "id");
				e.messageId = num(c, "message_id");
				e.memberId = text(c, "member_id");
				e.kind = num(c, "kind");
				e.role = num(c, "role");
				e.status = num(c, "status");
				e.readState = num(c, "read_state");
				e.deliveryState = num(c, "delivery_state");
				e.flag = num(c, "flag");
				list.add(e);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public Vector<ChatEntry> getMembers(int messageId) {
		return getRecipients(messageId);
	}

	public Vector<ChatEntry> getEntries(int messageId) {
		return getRecipients(messageId);
	}

	/**
	 * Stores the entries as the recipients of the message; each gets its message id and row id.
	 */
	public void addEntries(List<ChatEntry> entries, int messageId) {
		for (ChatEntry e : entries) {
			e.messageId = messageId;
			e.id = (int) DatabaseHelper.getDatabase().insert("recipients", null, values(e));
		}
	}

	public void notifyMessages(List<ChatEntry> entries, int messageId) {
		addEntries(entries, messageId);
	}

	/** Rewrites the recipient row with this id. */
	public int updateRecipient(ChatEntry entry, int id) {
		return DatabaseHelper.getDatabase().update("recipients", values(entry), "id = ?", new String[] {String.valueOf(id)});
	}

	/**
	 * Applies the server's recipient list of a sent message, [{"id","read","delivered","flag"}]
	 * (or plain ids): states it carries are written on the member's row, and a member the message
	 * had no row for (a group's members) gets one.
	 */
	public void updateRecipients(JSONArray recipients, int messageId) throws JSONException {
		for (int i = 0; i < recipients.length(); i++) {
			JSONObject r = recipients.optJSONObject(i);
			String member = r != null ? r.optString("id") : recipients.getString(i);
			ContentValues v = new ContentValues();
			if (r != null && r.has("read")) v.put("read_state", r.getInt("read"));
			if (r != null && r.has("delivered")) v.put("delivery_state", r.getInt("delivered"));
			if (r != null && r.has("flag")) v.put("flag", r.getInt("flag"));
			String[] key = {String.valueOf(messageId), member};
			SQLiteDatabase db = DatabaseHelper.getDatabase();
			if (DatabaseUtils.queryNumEntries(db, "recipients", "message_id = ? AND member_id = ?", key) > 0) {
				if (v.size() > 0) db.update("recipients", v, "message_id = ? AND member_id = ?", key);
			} else {
				v.put("message_id", messageId);
				v.put("member_id", member);
				db.insert("recipients", null, v);
			}
		}
	}

	public void clear() {
		DatabaseHelper.getDatabase().delete("recipients", null, null);
	}

	public void cancelNotification() {
		clear();
	}
}

/*
 * Singleton map from client id to local message id, mirrored in the private ResendMessageStore
 * preferences file. The constructor loads every stored pair once. saveMessage and removeMessage
 * change both the map and the file under the instance lock.
 */
package com.torrevex.cashewnut;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.model.MessageHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages sent but not yet confirmed, kept across restarts: client id -> local message id. The
 * client id is the message's client_params text {"client_id":...}, given on first save.
 */
public final class ResendMessageStore {
	private static ResendMessageStore instance = null;
	public final HashMap<String, Integer> messages = new HashMap<String, Integer>();

	private ResendMessageStore() {
		try {
			// Each stored value is cast to Integer; any other kind throws, and the catch then
			// stops loading the remaining entries.
			for (Map.Entry<String, ?> e : preferences().getAll().entrySet())
				messages.put(e.getKey(), (Integer) e.getValue());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static synchronized ResendMessageStore getInstance() {
		if (instance == null) instance = new ResendMessageStore();
		return instance;
	}

	private static SharedPreferences preferences() {
		return CashewnutApplication.application.getSharedPreferences("ResendMessageStore", Context.MODE_PRIVATE);
	}

	public final synchronized void saveMessage(MessageHeader message) throws JSONException {
		// A blank client id gets a new random one, and a stored message is updated so the database
		// holds that same id.
		if (message.clientId == null || message.clientId.trim().equals("")) {
			message.clientId = new JSONObject().put("client_id", UUID.randomUUID().toString()).toString();
			if (message.id >= 0) new MessageStore().updateMessage(message, message.id);
		}
		// A negative local id is not tracked, though the message object keeps its new client id.
		if (message.id < 0) return;
		messages.put(message.clientId, message.id);
		preferences().edit().putInt(message.clientId, message.id).apply();
	}

	public final synchronized void removeMessage(int id, MessageHeader message) {
		String key = message != null ? message.clientId : null;
		// An entry whose value equals id overrides the message's own client id; if several match,
		// the last one in iteration order wins.
		for (Map.Entry<String, Integer> e : messages.entrySet())
			if (e.getValue() == id) key = e.getKey();
		if (key == null) return;
		messages.remove(key);
		preferences().edit().remove(key).apply();
	}
}

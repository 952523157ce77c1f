/*
 * Serializes a cmd "3" sync request, where build is buildSince with no bound, and "since" is added
 * to data only when it is non-null. A JSONException during building is printed and whatever was
 * assembled so far is returned as text, e.g. "{}" if the first put fails.
 */
package com.torrevex.cashewnut.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the cmd "3" sync request: {"cmd":"3","data":{"scope","last_msg_id","folder"[,"since"]}}.
 * The text "null" means no bound.
 */
public final class SyncRequestBuilder {

	public final String build(String scope, String lastMessageId, String folder) {
		return buildSince(scope, lastMessageId, folder, null);
	}

	public final String buildSince(String scope, String lastMessageId, String folder, String since) {
		JSONObject root = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("scope", scope);
			data.put("last_msg_id", lastMessageId);
			data.put("folder", folder);
			if (since != null) data.put("since", since);
			root.put("data", data);
			root.put("cmd", "3");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}
}

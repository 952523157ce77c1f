package com.torrevex.cashewnut.json;

import com.torrevex.cashewnut.model.GroupInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the group messages: "cashew_group_message_type6" (an operation: "action" and the members
 * it names) and "group_config_type6" (the whole group). Shape: {"group_id","name","description",
 * "owner","action","cashew_id" (who acted),"presence","version","timestamp","members","admins",
 * "subscribers","options","permissions"}; members are ids or {"cashew_id","status"}.
 */
public final class MessageParser {

	public static GroupInfo parseGroup(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		GroupInfo group = new GroupInfo();
		group.groupId = o.getString("group_id");
		group.threadId = group.groupId;
		group.name = o.optString("name");
		group.description = o.optString("description");
		group.ownerId = o.optString("owner");
		group.action = o.optInt("action");
		group.userName = o.optString("cashew_id");
		group.status = o.optString("presence");
		group.version = o.optInt("version");
		group.timestamp = o.optLong("timestamp");
		group.members = array(o, "members");
		group.admins = array(o, "admins");
		group.subscribers = array(o, "subscribers");
		group.options = array(o, "options");
		group.features = group.options;
		group.permissions = array(o, "permissions");
		return group;
	}

	private static JSONArray array(JSONObject o, String key) {
		JSONArray a = o.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}
}

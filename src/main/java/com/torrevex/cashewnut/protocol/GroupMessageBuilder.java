/*
 * Turns group operations into cmd "7" JSON strings. Each public builder only picks the numeric
 * type and passes the GroupInfo and request id to build. build fills one shared set of fields, so
 * the type number is the only thing that tells one operation from another.
 */
package com.torrevex.cashewnut.protocol;

import com.torrevex.cashewnut.model.GroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the cmd "7" group requests: {"cmd":"7","data":{"type","group_id","local_id","name",
 * "description","owner","members","admins","permissions","user_name","member","presence"}}, with
 * the fields the group carries. Types: 0 fetch the group (and make "member" its owner when set),
 * 2 create, 3 rename, 4 describe, 5 add members, 6/7 add/remove admins, 8/9 admin/member
 * permissions of "user_name", 10 remove members, 11 presence.
 */
public final class GroupMessageBuilder {

	/**
	 * putOpt leaves out null fields, so a rename carrying only a name sends just type, request_id,
	 * group_id, local_id and name. group_id is always present and is sent as "" when the group has
	 * no groupId.
	 */
	private static String build(int type, GroupInfo g, String rid) throws JSONException {
		JSONObject data = new JSONObject();
		data.put("type", type);
		data.put("request_id", rid);
		data.put("group_id", g.groupId == null ? "" : g.groupId);
		data.put("local_id", g.id);
		data.putOpt("name", g.name);
		data.putOpt("description", g.description);
		data.putOpt("owner", g.ownerId);
		data.putOpt("members", g.members);
		data.putOpt("admins", g.admins);
		data.putOpt("permissions", g.permissions);
		data.putOpt("user_name", g.userName);
		data.putOpt("member", g.member);
		data.putOpt("presence", g.status);
		return new JSONObject().put("cmd", "7").put("data", data).toString();
	}

	/**
	 * Type 0, the fetch request.
	 */
	public final String buildUpdate(GroupInfo g, String rid) throws JSONException {
		return build(0, g, rid);
	}

	/**
	 * Returns a ready-made request string as it is, with null turned into "".
	 */
	public final String buildDirect(String data) {
		return data == null ? "" : data;
	}

	public final String buildCreate(GroupInfo g, String rid) throws JSONException {
		return build(2, g, rid);
	}

	public final String buildRename(GroupInfo g, String rid) throws JSONException {
		return build(3, g, rid);
	}

	public final String buildTopic(GroupInfo g, String rid) throws JSONException {
		return build(4, g, rid);
	}

	public final String buildJoin(GroupInfo g, String rid) throws JSONException {
		return build(5, g, rid);
	}

	/**
	 * add true gives type 6 (add admins), and false gives 7 (remove admins).
	 */
	public final String buildMute(GroupInfo g, String rid, boolean add) throws JSONException {
		return build(add ? 6 : 7, g, rid);
	}

	/**
	 * member true gives type 9 (member permissions), and false gives 8 (admin permissions) for the
	 * group's userName.
	 */
	public final String buildMember(GroupInfo g, String rid, boolean member) throws JSONException {
		return build(member ? 9 : 8, g, rid);
	}

	/**
	 * Type 10, which removes the members the group carries.
	 */
	public final String buildLeave(GroupInfo g, String rid) throws JSONException {
		return build(10, g, rid);
	}

	/**
	 * Type 11, which sends the group's status as "presence".
	 */
	public final String buildAvatar(GroupInfo g, String rid) throws JSONException {
		return build(11, g, rid);
	}
}

/*
 * Maps GroupInfo objects to and from rows of the groups table, using the database handle taken
 * when the single instance is first made. values() and read() mirror each other column by column,
 * with the six JSON array fields stored as their text form and parsed back by array(). Reads
 * always produce non-null arrays and a non-null name and description, and updates find the row by
 * either the server ID or the local id, as the caller chooses.
 */
package com.torrevex.cashewnut.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.GroupInfo;

import java.util.ArrayList;

import org.json.JSONArray;

import static com.torrevex.cashewnut.data.db.DatabaseHelper.lng;
import static com.torrevex.cashewnut.data.db.DatabaseHelper.num;
import static com.torrevex.cashewnut.data.db.DatabaseHelper.text;

/**
 * The groups table: each group under its local id and its server id (server_group_id).
 */
public class GroupDao {
	private static GroupDao instance;

	public SQLiteDatabase database;

	private GroupDao() {
		database = DatabaseHelper.getDatabase();
	}

	public static synchronized GroupDao getInstance() {
		if (instance == null) instance = new GroupDao();
		return instance;
	}

	/**
	 * The local id is left out, so inserts get a new id from the database and updates keep the
	 * row's id. A null array is stored as SQL NULL, not as the text "[]".
	 */
	private static ContentValues values(GroupInfo g) {
		ContentValues v = new ContentValues();
		v.put("server_group_id", g.groupId);
		v.put("name", g.name);
		v.put("description", g.description);
		v.put("owner_id", g.ownerId);
		v.put("user_name", g.userName);
		v.put("member", g.member);
		v.put("action", g.action);
		v.put("status", g.status);
		v.put("members", g.members == null ? null : g.members.toString());
		v.put("admins", g.admins == null ? null : g.admins.toString());
		v.put("features", g.features == null ? null : g.features.toString());
		v.put("permissions", g.permissions == null ? null : g.permissions.toString());
		v.put("subscribers", g.subscribers == null ? null : g.subscribers.toString());
		v.put("options", g.options == null ? null : g.options.toString());
		v.put("data", g.data);
		v.put("thread_id", g.threadId);
		v.put("group_key", g.key);
		v.put("request_state", g.requestState);
		v.put("version", g.version);
		v.put("timestamp", g.timestamp);
		v.put("icon_path", g.iconPath);
		return v;
	}

	/**
	 * A NULL column and text that is not a JSON array both yield an empty array, so a damaged
	 * column never makes read() fail.
	 */
	private static JSONArray array(Cursor c, String column) {
		try {
			String s = text(c, column);
			return s == null ? new JSONArray() : new JSONArray(s);
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static GroupInfo read(Cursor c) {
		GroupInfo g = new GroupInfo();
		g.id = num(c, "id");
		g.groupId = text(c, "server_group_id");
		g.name = text(c, "name") == null ? "" : text(c, "name");
		g.description = text(c, "description") == null ? "" : text(c, "description");
		g.ownerId = text(c, "owner_id");
		g.userName = text(c, "user_name");
		g.member = text(c, "member");
		g.action = num(c, "action");
		g.status = text(c, "status");
		g.members = array(c, "members");
		g.admins = array(c, "admins");
		g.features = array(c, "features");
		g.permissions = array(c, "permissions");
		g.subscribers = array(c, "subscribers");
		g.options = array(c, "options");
		g.data = text(c, "data");
		g.threadId = text(c, "thread_id");
		g.key = text(c, "group_key");
		g.requestState = num(c, "request_state");
		g.version = num(c, "version");
		g.timestamp = lng(c, "timestamp");
		g.iconPath = text(c, "icon_path");
		return g;
	}

	/**
	 * The group with this server id (isServerId) or local id. Never null: a group not stored
	 * comes back with id -1, empty name and description and no members.
	 */
	public GroupInfo getGroup(String key, boolean isServerId) {
		// The column name comes only from two fixed strings; the key is bound as an argument after
		// trimming, and a null key is searched as the text "null".
		Cursor c = database.rawQuery("SELECT * FROM groups WHERE " + (isServerId ? "server_group_id" : "id") + " = ?",
				new String[] {String.valueOf(key).trim()});
		try {
			// The cursor is closed in the finally block even when returning from inside the try.
			if (c.moveToFirst()) return read(c);
		} finally {
			c.close();
		}
		GroupInfo g = new GroupInfo();
		g.name = "";
		g.description = "";
		g.members = new JSONArray();
		return g;
	}

	public ArrayList<GroupInfo> getGroups() {
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
		Cursor c = database.rawQuery("SELECT * FROM groups ORDER BY id", null);
		try {
			while (c.moveToNext()) list.add(read(c));
		} finally {
			c.close();
		}
		return list;
	}

	/** Stores a new group; returns its local id, or -1. */
	public long insertGroup(GroupInfo group) {
		return database.insert("groups", null, values(group));
	}

	public long insert(GroupInfo group) {
		return insertGroup(group);
	}

	/** Rewrites the stored group, found by its server id (isServerId) or its local id. */
	public int updateGroup(GroupInfo group, boolean isServerId) {
		// By server ID the where value is group.groupId, turned into "null" when that is null; by
		// local id it is group.id. The result counts the rows changed, 0 when none match, and
		// nothing is inserted then.
		return database.update("groups", values(group), (isServerId ? "server_group_id" : "id") + " = ?",
				new String[] {isServerId ? String.valueOf(group.groupId) : String.valueOf(group.id)});
	}

	public int save(GroupInfo group, boolean isServerId) {
		return updateGroup(group, isServerId);
	}

	public void deleteAll() {
		database.delete("groups", null, null);
	}
}

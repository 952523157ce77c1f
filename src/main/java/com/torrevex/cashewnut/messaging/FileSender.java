/*
 * Matches server replies to group requests waiting in pending by key. Each reply removes its
 * request, so a second reply with the same key is ignored. A successful reply's group is parsed
 * and either inserted or written over the matching local row, keeping that row's id, icon path and
 * key, then GROUP_UPDATED is posted with the stored group.
 */
package com.torrevex.cashewnut.messaging;

import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.json.MessageParser;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.EventBus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Keeps the group requests sent until the server answers {"status":0,"group":{...}}, then stores
 * the group as the server has it, on the request's local row when it has one.
 */
public final class FileSender implements MessageEventListener {
	public HashMap<String, GroupInfo> pending = new HashMap<String, GroupInfo>();

	public FileSender() {
		// Registers with the shared hub as soon as it is built, so replies can arrive before any
		// other call.
		MessageEventHub.getInstance().addListener(this);
	}

	@Override
	public final void onMessageEvent(String key, String data) {
		GroupInfo request = pending.remove(key);
		if (request == null) return;
		try {
			JSONObject reply = new JSONObject(data);
			// A missing status counts as -1, so only an explicit 0 together with a "group" object
			// is stored.
			if (reply.optInt("status", -1) != 0 || !reply.has("group")) return;
			GroupInfo group = MessageParser.parseGroup(reply.getJSONObject("group").toString());
			GroupDao dao = GroupDao.getInstance();
			// A request with a local id (0 or more) is found by that id as text; otherwise the
			// server's group id is used.
			GroupInfo local = request.id >= 0 ? dao.getGroup("" + request.id, false) : dao.getGroup(group.groupId, true);
			if (local == null || local.id < 0) {
				group.id = (int) dao.insertGroup(group);
			} else {
				group.id = local.id;
				group.iconPath = local.iconPath;
				group.key = local.key;
				dao.updateGroup(group, false);
			}
			EventBus.getInstance().post(EventBus.GROUP_UPDATED, new Object[] { group });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

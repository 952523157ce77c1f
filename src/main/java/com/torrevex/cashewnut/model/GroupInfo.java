package com.torrevex.cashewnut.model;

import android.graphics.Bitmap;

import org.json.JSONArray;

public class GroupInfo {
	public Integer id = -1;
	public String groupId;
	public String name;
	public String description;
	public String ownerId;
	/** The user who makes or made the change. */
	public String userName;
	public String member;
	/** The operation code OutboundManager.sendGroup and GroupConfigListener switch on. */
	public int action;
	/** Presence: available, busy or unavailable. */
	public String status;
	public JSONArray members;
	public JSONArray admins;
	public JSONArray features;
	public JSONArray permissions;
	public JSONArray subscribers;
	public JSONArray options;
	public String data;
	public String threadId;
	public String key;
	public int requestState;
	public int version;
	public long timestamp;
	public boolean newGroup;
	public int messageCount;
	public String iconPath;
	public Bitmap icon;
}

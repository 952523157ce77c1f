package com.torrevex.cashewnut.model;

public final class MessageType {
	public static final int TYPE_GROUP = Message3.GROUP_EVENT;
}

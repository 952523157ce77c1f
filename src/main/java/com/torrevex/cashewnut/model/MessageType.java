/*
 * Names the group message type, FullMessage.GROUP_EVENT, whose value is 2.
 */
package com.torrevex.cashewnut.model;

public final class MessageType {
	public static final int TYPE_GROUP = FullMessage.GROUP_EVENT;
}

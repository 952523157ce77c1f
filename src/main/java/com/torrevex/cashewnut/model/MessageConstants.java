/*
 * Shared numeric and text codes: the EVENT values 1 to 3 back FullMessage's list changes, and
 * CALL_TYPE and CALL_ENTRY take FullMessage's call type (3) and default entry status (0).
 */
package com.torrevex.cashewnut.model;

public final class MessageConstants {
	public static final int EVENT_ADDED = 1;
	public static final int EVENT_UPDATED = 2;
	public static final int EVENT_REMOVED = 3;
	public static final int PRIORITY_HIGH = 0;
	public static final String SENT = "sent";
	public static final int STATUS_PENDING = 1;
	public static final int CALL_TYPE = FullMessage.TYPE_CALL;
	public static final int CALL_ENTRY = FullMessage.STATUS_DEFAULT;
}

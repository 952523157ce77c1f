/*
 * Pairs a contact id with an action code, 1 or 2 in ContactFlagsHandler.
 */
package com.torrevex.cashewnut.contacts;

public final class PendingAction {
	public String contactId;
	public int action;
}

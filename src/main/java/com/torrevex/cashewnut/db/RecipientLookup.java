/*
 * Turns the chat entries CallNotifier gives for a message into a Vector of their member ids, in
 * the same order.
 */
package com.torrevex.cashewnut.db;

import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.model.ChatEntry;

import java.util.Vector;

/**
 * The member ids a message went to.
 */
public class RecipientLookup {

	public static Vector<String> getRecipients(int messageId) {
		Vector<String> ids = new Vector<String>();
		for (ChatEntry e : CallNotifier.getInstance().getRecipients(messageId)) ids.add(e.memberId);
		return ids;
	}
}

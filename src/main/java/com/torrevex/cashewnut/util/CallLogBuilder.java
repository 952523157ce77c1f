package com.torrevex.cashewnut.util;

import android.text.TextUtils;

import java.util.TreeSet;
import java.util.Vector;

/**
 * The key of a conversation: the ids of the sender and the recipients, trimmed, without blanks or
 * repeats, sorted and joined by commas. "b" with ["a"] and "a" with ["b"] both give "a,b", so both
 * sides of a chat (and its calls) share one thread.
 */
public final class CallLogBuilder {

	public static String build(String sender, Vector<String> recipients) {
		TreeSet<String> ids = new TreeSet<String>();
		Vector<String> all = new Vector<String>(recipients);
		all.add(sender);
		for (String id : all)
			if (id != null && !id.trim().equals(""))
				ids.add(id.trim());
		return TextUtils.join(",", ids);
	}

	public static String buildThreadId(String sender, Vector<String> recipients) {
		return build(sender, recipients);
	}
}

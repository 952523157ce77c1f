/*
 * Plain mutable record of one contact request with shared static defaults; requestId and its text
 * form both start at -1 until they are assigned.
 */
package com.torrevex.cashewnut.contacts.model;

public final class ContactRequest {
	public static int defaultLimit = 3;
	public static String addMessage = "Add me";
	public static int statusNone = 0;
	public static int statusPending = 2;

	public int count;
	public String displayName;
	public String email;
	public String label;
	public int labelType;
	public String message;
	public String reference;
	public int requestId = -1;
	public String requestIdText = "-1";
	public int status;
	public String token;
	public Long createdAt;
	public Long updatedAt;
}

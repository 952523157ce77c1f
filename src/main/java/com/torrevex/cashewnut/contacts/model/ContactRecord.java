package com.torrevex.cashewnut.contacts.model;

/** A known address (e-mail or phone number) of a contact and its request state. */
public final class ContactRecord {
	/** The address: the e-mail of an e-mail row, the number of a phone row. */
	public String email;
	public String phone;
	public String displayName;
	public String cashewId;
	public String contactRequestId;
	public int individualStatus;
	public int labelType;
	public int status;
}

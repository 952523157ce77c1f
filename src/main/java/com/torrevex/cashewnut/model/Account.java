package com.torrevex.cashewnut.model;

/** The account in use on this device, as kept by AccountStore. */
public class Account {
	public String cashewId;
	public String token;
}

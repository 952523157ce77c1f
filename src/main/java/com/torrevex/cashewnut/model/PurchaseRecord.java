package com.torrevex.cashewnut.model;

/** A subscription purchase as stored by PurchaseStore. */
public class PurchaseRecord {
	/** 1 once the server has verified the purchase. */
	public int state;
	public int owned;
	public String response;
	public String responseJson;
	public String receiptJson;
	public String details;
}

package com.torrevex.cashewnut.model;

/** Send options of a new message, as numeric strings. */
public class OutgoingRequest {
	public static final String REQUEST_LABEL = "Acknowledgement requested";

	public String priority = "3";
	public String retryLimit = "0";
	public String retryDelay = "0";
	public String expiryTime = "-1";
	public String restriction = "0";
	public String ackRequest = "0";
	public long scheduledTime;
}

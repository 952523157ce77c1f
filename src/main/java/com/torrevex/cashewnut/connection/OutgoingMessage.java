package com.torrevex.cashewnut.connection;

/**
 * A message waiting to be sent; both constructors copy source into requestId.
 */
public final class OutgoingMessage {
	
	public String body;
	public String filePath;
	public String requestId;
	public int attempts = 0;
	public int retries = 0;
	String source;
	public OutgoingMessage(String body, String source){
		this.body = body;
		this.source = source;
		this.requestId = source;
	}
	
	public OutgoingMessage(String body, String filePath, String source){
		this.body = body;
		this.source = source;
		this.filePath = filePath;
		this.requestId = source;
	}
}

package com.torrevex.cashewnut.connection.amqp;

public final class UploadProgress {
	// Tracks the upload progress of an attachment
	public int jobId = -1;
	public int percent = 0;
	public int state;
	
	/**
	 * Last raw percent, used to extend progress past 100.
	 */
	int lastPercent;
	long totalSize;
}

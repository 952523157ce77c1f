package com.torrevex.cashewnut.model;

public class Attachment {
	public String name;
	public String value;
	public String path;
	/** The file on this device, once complete. */
	public String localPath;
	public String mimeType;
	public long size;
	public int padding;
	public int keyVersion;

	public Attachment() {
	}

	public Attachment(FullMessage message) {
	}
}

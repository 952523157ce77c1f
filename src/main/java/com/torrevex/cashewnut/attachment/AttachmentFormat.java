package com.torrevex.cashewnut.attachment;

public final class AttachmentFormat {

	/**
	 * Closes a file message's JSON body after the uploaded file name: the body sent with a file
	 * ends in an open string, e.g. {"cmd":"6","data":{...,"attachment_name":" and the name and
	 * this suffix complete it.
	 */
	public static String suffix() {
		return "\"}}";
	}
}

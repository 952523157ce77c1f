/*
 * Sorts MIME type strings by their top-level prefix and derives a type from a path's extension,
 * asking Android's MimeTypeMap first and URLConnection's name-based guess second.
 */
package com.torrevex.cashewnut.attachments;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;

public final class AttachmentTypes {

	/**
	 * The prefix check ignores case; null gives false, and so does a bare "image" without the
	 * slash.
	 */
	public static boolean isImage(String mimeType) {
		return mimeType != null && mimeType.toLowerCase().startsWith("image/");
	}

	public static boolean isVideo(String mimeType) {
		return mimeType != null && mimeType.toLowerCase().startsWith("video/");
	}

	public static boolean isAudio(String mimeType) {
		return mimeType != null && mimeType.toLowerCase().startsWith("audio/");
	}

	/**
	 * The MIME type for the file name's extension ("a.JPG" gives "image/jpeg"), or
	 * "application/octet-stream" when it is unknown.
	 */
	public static String getMimeType(String path) {
		// Only the text after the last slash is kept, so dots in folder names never count: "a.b/c"
		// has no extension.
		String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null)
			type = URLConnection.guessContentTypeFromName("f." + ext);
		return type != null ? type : "application/octet-stream";
	}
}

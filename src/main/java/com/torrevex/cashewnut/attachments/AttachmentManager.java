package com.torrevex.cashewnut.attachments;

import com.torrevex.cashewnut.util.MediaUtils;

import java.io.File;

public final class AttachmentManager {

	/**
	 * Moves a downloaded file of that name from the attachment folder to Media and returns its
	 * path there, or null when Media has no such file.
	 */
	public static String resolveAttachment(String fileName) {
		if (fileName == null || fileName.trim().equals(""))
			return null;
		MediaUtils.moveAttachmentToMedia(fileName);
		File file = new File(MediaUtils.getMediaPath(false) + fileName);
		return file.exists() ? file.getAbsolutePath() : null;
	}
}

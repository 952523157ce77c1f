package com.torrevex.cashewnut.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.crypto.KeyProvider;
import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.FullMessage;

import java.io.File;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

import static com.torrevex.cashewnut.data.db.DatabaseHelper.lng;
import static com.torrevex.cashewnut.data.db.DatabaseHelper.num;
import static com.torrevex.cashewnut.data.db.DatabaseHelper.text;

/**
 * The attachments of each message.
 */
public class AttachmentStore {

	/** A folder of the app's external storage, as MediaUtils.getDirectory names it. */
	static File folder(String name) {
		return new File(Environment.getExternalStorageDirectory(), AppConfig.dbFileName + "/" + name);
	}

	/** Stores the message's attachments under its local id. */
	public static void save(FullMessage message, int messageId) {
		for (Attachment a : message.attachments) {
			ContentValues v = new ContentValues();
			v.put("message_id", messageId);
			v.put("name", a.name);
			v.put("value", a.value);
			v.put("path", a.path);
			v.put("local_path", a.localPath);
			v.put("mime_type", a.mimeType);
			v.put("size", a.size);
			v.put("padding", a.padding);
			v.put("key_version", a.keyVersion);
			DatabaseHelper.getDatabase().insert("attachments", null, v);
		}
	}

	/** The attachment ids of a message, in the order they were stored. */
	public static Vector<Integer> getAttachmentIds(int messageId) {
		Vector<Integer> ids = new Vector<Integer>();
		Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT id FROM attachments WHERE message_id = ? ORDER BY id",
				new String[] {String.valueOf(messageId)});
		try {
			while (c.moveToNext()) ids.add(c.getInt(0));
		} finally {
			c.close();
		}
		return ids;
	}

	/** The attachment with this id, or null. */
	public static Attachment getAttachment(Integer id) {
		Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM attachments WHERE id = ?", new String[] {String.valueOf(id)});
		try {
			if (!c.moveToFirst()) return null;
			Attachment a = new Attachment();
			a.name = text(c, "name");
			a.value = text(c, "value");
			a.path = text(c, "path");
			a.localPath = text(c, "local_path");
			a.mimeType = text(c, "mime_type");
			a.size = lng(c, "size");
			a.padding = num(c, "padding");
			a.keyVersion = num(c, "key_version");
			return a;
		} finally {
			c.close();
		}
	}

	/**
	 * The local copy of a fetched attachment: the file "attachment/<base>.txt" is copied once to
	 * "<base>_<name>" in Media (.MediaRestCashew for a restricted message). Attachments travel as
	 * the file itself (FileUploader sends it as is), so the key is not needed. Null when the file
	 * has not been fetched.
	 */
	public static String resolveFile(String name, String base, KeyProvider keyProvider, int keyVersion, boolean restricted) {
		try {
			File source = new File(folder("attachment"), base + ".txt");
			File target = new File(folder(restricted ? ".MediaRestCashew" : "Media"), base + "_" + name);
			if (!target.exists()) {
				if (!source.exists()) return null;
				FileUtils.copyFile(source, target);
			}
			return target.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

/*
 * Keeps the app's settings as a single row of the settings table, with id 1. getSettings maps each
 * column by name onto an AppSettings, and saveSettings writes every field back with an
 * insert-or-replace on that same id. load and save only forward to these two, so a read, edit and
 * save always works on that one row.
 */
package com.torrevex.cashewnut.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.AppSettings;

import static com.torrevex.cashewnut.data.db.DatabaseHelper.num;
import static com.torrevex.cashewnut.data.db.DatabaseHelper.text;

/**
 * The app's one settings record (notifications, sign-in, message defaults); it outlives a
 * restart, and the launcher routes by rememberPassword.
 */
public class NotificationSettingsRepository {

	/**
	 * The saved settings, or null when none were saved yet.
	 */
	public static AppSettings getSettings() {
		// Only row 1 is looked for. While the table is still empty, moveToFirst fails and null
		// comes back, so callers must handle null until the first save.
		Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM settings WHERE id = 1", null);
		try {
			if (!c.moveToFirst()) return null;
			AppSettings s = new AppSettings();
			// The id is set rather than read, since the query already fixed it to 1.
			s.id = 1;
			// Each read goes through DatabaseHelper.num or text, which look the column up by name
			// and throw if it is missing. A column renamed here must also be renamed in the schema
			// and in saveSettings.
			s.ledSetting = num(c, "led_setting");
			s.previewSetting = num(c, "preview_setting");
			s.vibrateSetting = num(c, "vibrate_setting");
			s.soundSetting = num(c, "sound_setting");
			s.groupSetting = num(c, "group_setting");
			s.popupEnabled = num(c, "popup_enabled");
			s.lockScreenSetting = num(c, "lock_screen_setting");
			s.ringtoneUri = text(c, "ringtone_uri");
			s.ringtone = text(c, "ringtone");
			s.customSound = text(c, "custom_sound");
			s.pending = num(c, "pending");
			s.rememberPassword = num(c, "remember_password");
			s.autoLockTimeout = num(c, "auto_lock_timeout");
			s.theme = num(c, "theme");
			s.fontSize = num(c, "font_size");
			s.signature = text(c, "signature");
			s.passcode = text(c, "passcode");
			s.priority = num(c, "priority");
			s.expiryEnabled = num(c, "expiry_enabled");
			s.expiryMinutes = num(c, "expiry_minutes");
			s.restriction = num(c, "restriction");
			s.acknowledgement = num(c, "acknowledgement");
			s.autoResponseEnabled = num(c, "auto_response_enabled");
			s.autoResponseMessage = text(c, "auto_response_message");
			s.language = text(c, "language");
			s.hibernateIndex = num(c, "hibernate_index");
			s.loginScreenLock = num(c, "login_screen_lock");
			s.notificationMode = num(c, "notification_mode");
			s.reserved = text(c, "reserved");
			return s;
		} finally {
			c.close();
		}
	}

	public static AppSettings load() {
		return getSettings();
	}

	/**
	 * Saves the settings as the one record, whatever id they carry (-1 marks a new record).
	 */
	public static void saveSettings(AppSettings s) {
		ContentValues v = new ContentValues();
		// Forcing id 1 makes replace overwrite the existing record: SQLite removes the old row
		// with that key and inserts this one. So an object still carrying -1 lands on the single
		// record instead of adding a second one.
		v.put("id", 1);
		v.put("led_setting", s.ledSetting);
		v.put("preview_setting", s.previewSetting);
		v.put("vibrate_setting", s.vibrateSetting);
		v.put("sound_setting", s.soundSetting);
		v.put("group_setting", s.groupSetting);
		v.put("popup_enabled", s.popupEnabled);
		v.put("lock_screen_setting", s.lockScreenSetting);
		v.put("ringtone_uri", s.ringtoneUri);
		v.put("ringtone", s.ringtone);
		v.put("custom_sound", s.customSound);
		v.put("pending", s.pending);
		v.put("remember_password", s.rememberPassword);
		v.put("auto_lock_timeout", s.autoLockTimeout);
		v.put("theme", s.theme);
		v.put("font_size", s.fontSize);
		v.put("signature", s.signature);
		v.put("passcode", s.passcode);
		v.put("priority", s.priority);
		v.put("expiry_enabled", s.expiryEnabled);
		v.put("expiry_minutes", s.expiryMinutes);
		v.put("restriction", s.restriction);
		v.put("acknowledgement", s.acknowledgement);
		v.put("auto_response_enabled", s.autoResponseEnabled);
		v.put("auto_response_message", s.autoResponseMessage);
		v.put("language", s.language);
		v.put("hibernate_index", s.hibernateIndex);
		v.put("login_screen_lock", s.loginScreenLock);
		v.put("notification_mode", s.notificationMode);
		v.put("reserved", s.reserved);
		DatabaseHelper.getDatabase().replace("settings", null, v);
		// Set after the write so the caller's object matches the stored row; for example, a new
		// record with id -1 now reads 1.
		s.id = 1;
	}

	public static void save(AppSettings s) {
		saveSettings(s);
	}
}

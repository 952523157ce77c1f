package com.torrevex.cashewnut.model;

/** The one settings record, kept by NotificationSettingsRepository. */
public class AppSettings {
	public int id = -1;
	// notification defaults
	public int ledSetting;
	public int previewSetting;
	public int vibrateSetting;
	public int soundSetting;
	public int groupSetting;
	public int popupEnabled;
	public int lockScreenSetting;
	public String ringtoneUri = "";
	public String ringtone = "";
	public String customSound = "";
	/** 1 on a new record until the next start. */
	public int pending;
	// sign-in
	public int rememberPassword;
	public int autoLockTimeout;
	public int theme;
	public int fontSize;
	public String signature = "";
	public String passcode = "";
	// defaults for outgoing messages (-1: off)
	public int priority;
	public int expiryEnabled = -1;
	public int expiryMinutes = -1;
	public int restriction = -1;
	public int acknowledgement = -1;
	public int autoResponseEnabled;
	public String autoResponseMessage = "";
	public String language = "";
	public int hibernateIndex;
	public int loginScreenLock;
	/** 1, 2 or 3: the notification style. */
	public int notificationMode;
	public String reserved = "";
}

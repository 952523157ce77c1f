/*
 * Wraps the application's default SharedPreferences in one process-wide instance, which callers
 * use through the public preferences field. The application passed to the first getInstance call
 * is the one used, and later arguments are ignored.
 */
package com.torrevex.cashewnut.data.prefs;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's shared preferences (e.g. lastMessageSyncTime, groupType).
 */
public class PreferencesHelper {
	private static PreferencesHelper instance;

	public final SharedPreferences preferences;

	private PreferencesHelper(Application application) {
		preferences = PreferenceManager.getDefaultSharedPreferences(application);
	}

	public static synchronized PreferencesHelper getInstance(Application application) {
		if (instance == null) instance = new PreferencesHelper(application);
		return instance;
	}
}

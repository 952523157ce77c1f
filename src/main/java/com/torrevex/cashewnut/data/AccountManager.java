package com.torrevex.cashewnut.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.model.UserProfile;

import static com.torrevex.cashewnut.data.db.DatabaseHelper.text;

/**
 * The profile of the user of this device (one row of user_profile); it outlives a restart, and
 * the launcher routes by it.
 */
public class AccountManager {
	private static AccountManager instance;

	public static synchronized AccountManager getInstance() {
		if (instance == null) instance = new AccountManager();
		return instance;
	}

	/** Opens the store; the profile itself is read on each get. */
	public static void init() {
		getInstance();
	}

	public static void initialize() {
		getInstance();
	}

	public static void load() {
		getInstance();
	}

	/**
	 * The stored profile; a profile with no field set when none was saved.
	 */
	public static UserProfile getUserProfile() {
		UserProfile p = new UserProfile();
		Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM user_profile WHERE id = 1", null);
		try {
			if (c.moveToFirst()) {
				p.name = text(c, "name");
				p.email = text(c, "email");
				p.username = text(c, "username");
				p.password = text(c, "password");
				p.phoneNumber = text(c, "phone_number");
				p.countryCode = text(c, "country_code");
				p.countryAbbr = text(c, "country_abbr");
				p.cashewId = text(c, "cashew_id");
				p.token = text(c, "token");
				p.host = text(c, "host");
				p.image = text(c, "image");
				p.subscriptionType = text(c, "subscription_type");
				p.subscriptionStatus = text(c, "subscription_status");
				p.subscriptionId = text(c, "subscription_id");
				p.subscriptionStartDate = text(c, "subscription_start_date");
				p.subscriptionEndDate = text(c, "subscription_end_date");
			}
		} finally {
			c.close();
		}
		return p;
	}

	public static UserProfile getProfile() {
		return getUserProfile();
	}

	public static UserProfile getAccount() {
		return getUserProfile();
	}

	public static UserProfile getCurrentUser() {
		return getUserProfile();
	}

	/**
	 * Writes the fields the profile sets (not null) over the stored ones, so a caller that knows
	 * only the e-mail and password keeps the rest.
	 */
	public static void saveUserProfile(UserProfile p) {
		ContentValues v = new ContentValues();
		put(v, "name", p.name);
		put(v, "email", p.email);
		put(v, "username", p.username);
		put(v, "password", p.password);
		put(v, "phone_number", p.phoneNumber);
		put(v, "country_code", p.countryCode);
		put(v, "country_abbr", p.countryAbbr);
		put(v, "cashew_id", p.cashewId);
		put(v, "token", p.token);
		put(v, "host", p.host);
		put(v, "image", p.image);
		put(v, "subscription_type", p.subscriptionType);
		put(v, "subscription_status", p.subscriptionStatus);
		put(v, "subscription_id", p.subscriptionId);
		put(v, "subscription_start_date", p.subscriptionStartDate);
		put(v, "subscription_end_date", p.subscriptionEndDate);
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (v.size() > 0 && db.update("user_profile", v, "id = 1", null) == 0) {
			v.put("id", 1);
			db.insert("user_profile", null, v);
		}
	}

	private static void put(ContentValues v, String column, String value) {
		if (value != null) v.put(column, value);
	}

	public static void saveProfile(UserProfile p) {
		saveUserProfile(p);
	}

	public static void updateProfile(UserProfile p) {
		saveUserProfile(p);
	}
}

/*
 * Fetches the signed-in user's profile with AccountApi.call("profile") and copies the reply's
 * e-mail, name, phone and country fields into a new UserProfile handed to
 * AccountManager.saveUserProfile. fetchProfile is static, while saveProfile is reached through the
 * shared instance from getInstance.
 */
package com.torrevex.cashewnut.network.api;

import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's own profile on the server, and its copy in the local user profile.
 */
public final class DeviceBeaconUtil {
	private static final DeviceBeaconUtil instance = new DeviceBeaconUtil();

	public static DeviceBeaconUtil getInstance() {
		return instance;
	}

	public static JSONObject fetchProfile() throws Exception {
		return AccountApi.call("profile");
	}

	/**
	 * Every key is read with getString, so a reply missing any of the five fields throws
	 * JSONException before anything is saved.
	 */
	public final void saveProfile(JSONObject reply) throws JSONException {
		UserProfile profile = new UserProfile();
		profile.email = reply.getString("email");
		profile.name = reply.getString("name");
		profile.phoneNumber = reply.getString("phone");
		profile.countryCode = reply.getString("country_code");
		profile.countryAbbr = reply.getString("country_abbr");
		AccountManager.saveUserProfile(profile);
	}
}

/*
 * Posts form pairs and reads JSON replies: registration and authentication go to
 * sthithiApiBaseUrl, and calls on the account go under apiBaseUrl + "/account/". On status 0,
 * authenticate stores the e-mail and key in static fields, saves a new user profile and passes the
 * reply to SubscriptionApi. Later calls take their key from getAuthKey, which prefers that key to
 * the stored profile token. Failures inside post and the status helpers become -1, while methods
 * built on call throw them to the caller.
 */
package com.torrevex.cashewnut.network.api;

import android.os.Build;
import android.provider.Settings;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.util.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account server's calls: sign-up, sign-in, Cashew IDs, profile, devices, contact search and
 * stats. Calls made as the signed-in user send the account key the last sign-in returned (kept
 * in the user profile as token). Status codes are the server's; -1 means no answer.
 */
public final class AccountApi {
	private static final AccountApi instance = new AccountApi();
	/**
	 * Shared process-wide state: authenticate sets the e-mail and key only on success, and
	 * register sets the password.
	 */
	private static String sessionEmail, sessionKey, signUpPassword;

	public static AccountApi getInstance() {
		return instance;
	}

	public static void init() {
	}

	public static void initialize() {
	}

	/**
	 * The password is kept before posting, so signIn can reuse it even when this call returns an
	 * error or -1.
	 */
	public static int register(String name, String password, String countryAbbr, String phone, String email) {
		signUpPassword = password;
		return status(post(AppConfig.sthithiApiBaseUrl + "/user/" + email + "/register", "name", name, "password", password,
				"country_abbr", countryAbbr, "phone", phone));
	}

	// Signs in the account just registered
	public static boolean signIn(String email) {
		return authenticate(email, signUpPassword) == 0;
	}

	public static int login(String loginId, String password) {
		return authenticate(loginId, password);
	}

	/**
	 * Sends the device id, model and Android release along with the password.
	 */
	public static int authenticate(String email, String password) {
		JSONObject reply = post(AppConfig.sthithiApiBaseUrl + "/user/" + email + "/authenticate", "password", password,
				"device_id", getDeviceId(), "device_name", Build.MODEL, "os", "Android " + Build.VERSION.RELEASE);
		int status = status(reply);
		// Any other status leaves an earlier session's e-mail and key untouched.
		if (status == 0) {
			sessionEmail = email;
			sessionKey = reply.optString("key");
			UserProfile profile = new UserProfile();
			// The login id is stored as both e-mail and username.
			profile.email = profile.username = email;
			profile.password = password;
			profile.name = reply.optString("name");
			profile.phoneNumber = reply.optString("phone");
			profile.countryCode = reply.optString("country_code");
			profile.countryAbbr = reply.optString("country_abbr");
			profile.token = sessionKey;
			AccountManager.saveUserProfile(profile);
			// A failure while saving the subscription is only logged, so sign-in still returns 0.
			try {
				SubscriptionApi.getInstance().saveAccount(reply);
			} catch (Exception e) {
				Logger.log("AccountApi " + e.getMessage());
			}
		}
		return status;
	}

	public static boolean isAccountValid(String email) {
		// True only after a successful authenticate in this process, and only for the same e-mail,
		// compared without regard to case.
		return sessionKey != null && email != null && email.equalsIgnoreCase(sessionEmail);
	}

	// The Cashew IDs of the e-mail: those used on this device and the others
	public static String fetchResponse(String email) {
		// Returns the raw reply text, or "" on any failure; the device id is URL-encoded.
		try {
			return new HttpClient().get(AppConfig.sthithiApiBaseUrl + "/user/" + email + "/accounts?device_id="
					+ URLEncoder.encode(getDeviceId(), "UTF-8"));
		} catch (Exception e) {
			Logger.log("AccountApi " + e.getMessage());
			return "";
		}
	}

	public final String getAccounts(String email) {
		return fetchResponse(email);
	}

	public static boolean registerCashewId(String cashewId, String accountKey) {
		// The account key is passed in, not taken from the session; any status other than 0 stores
		// nothing.
		if (status(post(AppConfig.apiBaseUrl + "/account/cashewid", "key", accountKey, "cashew_id", cashewId, "device_id", getDeviceId())) != 0)
			return false;
		UserProfile profile = new UserProfile();
		profile.cashewId = cashewId;
		// The saved profile object has only cashewId set.
		AccountManager.saveUserProfile(profile);
		return true;
	}

	public static String getAuthKey() {
		// Falls back to the stored profile token when this process has not signed in.
		return sessionKey != null ? sessionKey : AccountManager.getUserProfile().token;
	}

	public static String getDeviceId() {
		String id = null;
		try {
			id = Settings.Secure.getString(CashewnutApplication.application.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Logger.log("AccountApi " + e.getMessage());
		}
		// When ANDROID_ID lookup throws or gives null, the hardware and device names joined
		// together stand in.
		return id != null ? id : Build.HARDWARE + Build.DEVICE;
	}

	public static JSONObject getDevices(String username, String cashewId) throws Exception {
		return call("devices");
	}

	public static JSONObject remoteWipe(String token, String deviceId) throws Exception {
		// The token is the first pair and is named "key", so call sends it in place of the session
		// key.
		return call("devices/wipe", "key", token, "device_id", deviceId);
	}

	public static JSONObject deactivateDevices(String token, String deviceIds) throws Exception {
		return call("devices/deactivate", "key", token, "ids", deviceIds);
	}

	public static JSONObject getStats() throws Exception {
		return call("stats");
	}

	public static boolean updateUserName(String cashewId, String name) throws Exception {
		// getInt throws when the reply has no status, unlike the status helpers, which give -1.
		return call("profile", "name", name).getInt("status") == 0;
	}

	public static boolean updatePhoneNumber(String cashewId, String phone, String countryCode, String countryAbbr) throws Exception {
		return call("profile", "phone", phone, "country_code", countryCode, "country_abbr", countryAbbr).getInt("status") == 0;
	}

	// body: {"phone":[...],"email":[...]}; the reply lists the matching users under "contacts"
	public static String searchContacts(String authToken, String userKey, String body) throws Exception {
		return contacts("search", authToken, new JSONObject(body));
	}

	public static String syncContacts(String cashewId, String token, JSONObject contactJson) throws Exception {
		return contacts("sync", token, contactJson);
	}

	public final void updateServer(String host, String token, String userId, ContactRequest request) throws Exception {
		// The request's displayName goes as "from", its label as "to" and its status as text; the
		// reply is not read.
		call("contacts/request", "key", token, "from", request.displayName, "to", request.label, "status", String.valueOf(request.status));
	}

	private static String contacts(String action, String key, JSONObject query) throws Exception {
		ArrayList<NameValuePair> params = params("key", key);
		// Each phone and email value becomes its own pair, so {"phone":["1","2"]} adds two "phone"
		// pairs after the key.
		for (String kind : new String[] {"phone", "email"}) {
			JSONArray values = query.optJSONArray(kind);
			for (int i = 0; values != null && i < values.length(); i++) params.add(new BasicNameValuePair(kind, values.getString(i)));
		}
		return new HttpClient().post(AppConfig.apiBaseUrl + "/account/contacts/" + action, params);
	}

	// A call to the signed-in account's part of the server; a "key" pair first overrides its key
	static JSONObject call(String action, String... pairs) throws Exception {
		ArrayList<NameValuePair> params = params(pairs);
		// The session key is added last unless the first pair is "key": call("stats") sends the
		// session key, while call("devices/wipe", "key", t, ...) sends only t.
		if (pairs.length == 0 || !pairs[0].equals("key")) params.add(new BasicNameValuePair("key", getAuthKey()));
		return new JSONObject(new HttpClient().post(AppConfig.apiBaseUrl + "/account/" + action, params));
	}

	static ArrayList<NameValuePair> params(String... pairs) {
		ArrayList<NameValuePair> params = new ArrayList<>();
		// Pairs are read as name then value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < pairs.length; i += 2) params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		return params;
	}

	/**
	 * Any exception, including a reply that is not JSON, is logged and gives null, which status
	 * turns into -1.
	 */
	private static JSONObject post(String url, String... pairs) {
		try {
			return new JSONObject(new HttpClient().post(url, params(pairs)));
		} catch (Exception e) {
			Logger.log("AccountApi " + e.getMessage());
			return null;
		}
	}

	private static int status(JSONObject reply) {
		// A reply without status also gives -1, so -1 does not tell a missing answer from a
		// missing status.
		return reply == null ? -1 : reply.optInt("status", -1);
	}

	/** The status of a reply's text; -1 for no answer or no status. */
	public static int status(String response) {
		// Any failure to parse, including null text, is logged and gives -1.
		try {
			return status(new JSONObject(response));
		} catch (Exception e) {
			Logger.log("AccountApi " + e.getMessage());
			return -1;
		}
	}
}

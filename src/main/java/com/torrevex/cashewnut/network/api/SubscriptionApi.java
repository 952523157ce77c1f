/*
 * Fetches the signed-in account's subscription with AccountApi.call("subscription") and stores the
 * fields under "subscription_details" in a new UserProfile passed to
 * AccountManager.saveUserProfile. saveAccount is reached through the shared instance from
 * getInstance.
 */
package com.torrevex.cashewnut.network.api;

import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account's subscription: fetched from the server and kept in the user profile.
 */
public final class SubscriptionApi {
	private static final SubscriptionApi instance = new SubscriptionApi();

	public static SubscriptionApi getInstance() {
		return instance;
	}

	public static JSONObject fetchAccount() throws Exception {
		return AccountApi.call("subscription");
	}

	public final void saveAccount(JSONObject account) throws JSONException {
		// All five fields are read with getString, so a reply lacking subscription_details or any
		// of its keys throws JSONException and saves nothing. The dates are kept as the strings
		// the server sent.
		JSONObject details = account.getJSONObject("subscription_details");
		UserProfile profile = new UserProfile();
		profile.subscriptionType = details.getString("subscription_type");
		profile.subscriptionStatus = details.getString("subscription_status");
		profile.subscriptionId = details.getString("subscription_id");
		profile.subscriptionStartDate = details.getString("subscription_start_date");
		profile.subscriptionEndDate = details.getString("subscription_end_date");
		AccountManager.saveUserProfile(profile);
	}
}

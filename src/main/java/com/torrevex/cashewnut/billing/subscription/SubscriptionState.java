package com.torrevex.cashewnut.billing.subscription;

import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.network.api.SubscriptionApi;
import com.torrevex.cashewnut.util.Logger;

import org.json.JSONObject;

/**
 * The account's subscription as the server last answered: only an "Active" one may send. Without
 * an answer the account's last verdict stands (none yet: inactive).
 */
public final class SubscriptionState {
	private static volatile boolean active;
	private static volatile String account;

	public static void refresh() {
		String key = String.valueOf(AccountApi.getAuthKey());
		if (!key.equals(account)) active = false; // no other account's verdict stands
		account = key;
		try {
			JSONObject answer = SubscriptionApi.fetchAccount();
			if (answer.getInt("status") != 0) {
				active = false;
				return;
			}
			active = "Active".equals(answer.getJSONObject("subscription_details").getString("subscription_status"));
			SubscriptionApi.getInstance().saveAccount(answer);
		} catch (Exception e) {
			Logger.log("SubscriptionState " + e.getMessage());
		}
	}

	public static boolean isActive() {
		return active;
	}
}

package com.torrevex.cashewnut.billing.subscription;

import com.torrevex.cashewnut.network.api.SubscriptionApi;
import com.torrevex.cashewnut.util.Logger;

import org.json.JSONObject;

/**
 * The account's subscription as the server last answered: only an "Active" one may send. Without
 * an answer the last verdict stands (none yet: inactive).
 */
public final class SubscriptionState {
	private static volatile boolean active;

	public static void refresh() {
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

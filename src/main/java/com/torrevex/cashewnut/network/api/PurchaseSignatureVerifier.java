package com.torrevex.cashewnut.network.api;

import com.torrevex.cashewnut.model.PurchaseRecord;

import org.json.JSONObject;

/**
 * Purchases go through the server: fetchStatus asks for the subscription offer (40208 when the
 * account is paid already), verify has a store purchase checked and applied there.
 */
public final class PurchaseSignatureVerifier {

	public static void init() {
	}

	public static void prepare() {
	}

	public static String fetchStatus() throws Exception {
		return AccountApi.call("purchase").toString();
	}

	public static String verify(String payload, JSONObject purchase, String publicKey) throws Exception {
		return AccountApi.call("purchase/verify", "payload", payload, "purchase", purchase.toString(), "public_key", publicKey).toString();
	}

	public static PurchaseRecord parseRecord(String response) {
		PurchaseRecord record = new PurchaseRecord();
		record.responseJson = record.details = response;
		return record;
	}
}

/*
 * Parses the purchase data JSON, keeping the raw text along with the product id and token;
 * malformed JSON throws JSONException from the constructor, and missing fields become empty
 * strings.
 */
package com.torrevex.cashewnut.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase read from its purchase data JSON.
 */
public final class Purchase {
    final String originalJson;
    final String sku;
    final String token;

    public Purchase(String itemType, String purchaseJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseJson);
        this.originalJson = purchaseJson;
        sku = json.optString("productId");
        token = json.optString("purchaseToken");
    }
}

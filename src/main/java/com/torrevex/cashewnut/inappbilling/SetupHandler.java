/*
 * Setup callback that consumes a just-verified purchase once its BillingHelper is ready. On a
 * failed setup it only logs. On success it takes the purchase data out of the stored JSON and
 * consumes it only when its sku matches the one given. PurchaseResultLogger logs the outcome.
 */
package com.torrevex.cashewnut.inappbilling;

import android.util.Log;

import org.json.JSONObject;

final class SetupHandler implements BillingHelper.SetupFinishedListener {
    final PurchaseVerifier purchaseVerifier;
    final BillingHelper helper;
    final String sku;
    final String purchaseJson;

    SetupHandler(PurchaseVerifier purchaseVerifier, BillingHelper helper, String sku,
                 String purchaseJson) {
        this.purchaseVerifier = purchaseVerifier;
        this.helper = helper;
        this.sku = sku;
        this.purchaseJson = purchaseJson;
    }

    @Override
    public final void onIabSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
            Log.d("TAG", "In-app Billing setup failed: " + result);
        } else {
            Log.d("TAG", "In-app Billing is set up OK");
            final PurchaseVerifier purchaseVerifier = this.purchaseVerifier;
            final BillingHelper helper = this.helper;
            final String sku = this.sku;
            final String purchaseJson = this.purchaseJson;

            // A missing helper or JSON, or an empty JSON string just below, ends the callback
            // without consuming.
            if (helper == null || purchaseJson == null) {
                return;
            }
            try {
                if (purchaseJson.equals("")) {
                    return;
                }

                final JSONObject jsonObject = new JSONObject(purchaseJson);
                // The purchase itself is in the signed_data field; if that field is missing, the
                // exception's message is logged and nothing is consumed.
                final String purchaseData = jsonObject.getString("signed_data");

                final Purchase purchase = new Purchase("inapp", purchaseData, "");

                // A sku mismatch leaves the purchase unconsumed and logs nothing.
                if (purchase.sku.equals(sku)) {
                    helper.consumeAsync(purchase, new PurchaseResultLogger(purchaseVerifier));
                }
            } catch (Exception e) {
                Log.e("Cashew Secure Messenger", "**** Cashew Inapp Error: " + e.getMessage());
            }
        }
    }
}

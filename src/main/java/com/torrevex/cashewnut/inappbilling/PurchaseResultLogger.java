/*
 * Consume callback used by SetupHandler. It only logs the outcome: error level on failure, debug
 * level on success. A failed consume is not retried here.
 */
package com.torrevex.cashewnut.inappbilling;

import android.util.Log;

final class PurchaseResultLogger implements BillingHelper.ConsumeFinishedListener {
    final PurchaseVerifier verifier;

    PurchaseResultLogger(PurchaseVerifier purchaseVerifier) {
        this.verifier = purchaseVerifier;
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, BillingResult result) {
        if (!result.isSuccess()) {
            Log.e("Cashew Secure Messenger", "**** Cashew Inapp Error: " + result);
        } else {
            Log.d("Cashew Secure Messenger", "Result: " + result);
        }
    }
}

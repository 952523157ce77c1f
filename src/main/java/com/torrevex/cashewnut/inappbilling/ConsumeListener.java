/*
 * Reports a finished consumption: a failure goes to InAppBillingActivity's error log and a success
 * to the debug log with its SKU; nothing else is done either way.
 */
package com.torrevex.cashewnut.inappbilling;

import android.util.Log;

/**
 * Logs the outcome of a consumption.
 */
class ConsumeListener implements BillingHelper.ConsumeFinishedListener {
    final InAppBillingActivity activity;

    ConsumeListener(InAppBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, BillingResult result) {
        if (!result.isSuccess()) {
            InAppBillingActivity.logError("Error while consuming: " + result);
        } else {
            Log.d("Cashew Secure Messenger", "Consumption successful: " + purchase.sku);
        }
    }
}

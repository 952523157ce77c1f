package com.torrevex.cashewnut.inappbilling;

import java.util.Map;

/**
 * An owned purchase of the offered product is verified with the server, which stores and
 * consumes it (SubscriptionVerifyTask).
 */
class InventoryListener implements BillingHelper.QueryInventoryListener {
    final InAppBillingActivity activity;

    InventoryListener(InAppBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onQueryInventoryFinished(BillingResult result, Map<String, Purchase> owned) {
        if (!result.isSuccess()) {
            InAppBillingActivity.logError("Failed to query inventory: " + result);
            return;
        }
        Purchase purchase = owned.get(activity.productId);
        if (purchase != null) {
            activity.new SubscriptionVerifyTask().execute(new String[] {PublicKeyProvider.getPublicKey(), purchase.originalJson});
        }
    }
}

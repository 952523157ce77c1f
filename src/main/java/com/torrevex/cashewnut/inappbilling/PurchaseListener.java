package com.torrevex.cashewnut.inappbilling;

/**
 * A finished purchase of the offered product is read back from the owned purchases (QueryListener).
 */
final class PurchaseListener implements BillingHelper.PurchaseFinishedListener {
    final InAppBillingActivity activity;

    PurchaseListener(InAppBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
        if (!result.isSuccess() || purchase == null) {
            InAppBillingActivity.logError("Error purchasing: " + result);
            return;
        }
        if (purchase.sku.equals(activity.productId) && activity.billingHelper != null) {
            activity.billingHelper.queryInventoryAsync(activity.queryListener);
        }
    }
}

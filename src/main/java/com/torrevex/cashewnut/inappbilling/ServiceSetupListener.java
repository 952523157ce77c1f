package com.torrevex.cashewnut.inappbilling;

/**
 * Once billing is set up, looks for an owned purchase of the offered product.
 */
final class ServiceSetupListener implements BillingHelper.SetupFinishedListener {
    final InAppBillingActivity activity;

    ServiceSetupListener(InAppBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIabSetupFinished(BillingResult result) {
        if (!result.isSuccess() || activity.billingHelper == null) {
            InAppBillingActivity.logError("Problem setting up in-app billing: " + result);
            return;
        }
        activity.billingHelper.queryInventoryAsync(activity.inventoryListener);
    }
}

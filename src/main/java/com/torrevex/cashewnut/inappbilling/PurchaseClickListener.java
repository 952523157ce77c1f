package com.torrevex.cashewnut.inappbilling;

import android.view.View;

/**
 * Starts the purchase of the offered product, with the user name as developer payload. Does
 * nothing until billing is set up.
 */
final class PurchaseClickListener implements View.OnClickListener {
    static final int REQUEST_PURCHASE = 10001;
    final InAppBillingActivity activity;

    PurchaseClickListener(InAppBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BillingHelper helper = activity.billingHelper;
        if (helper == null || !helper.setupDone || activity.productId.equals("")) {
            return;
        }
        helper.launchPurchaseFlow(activity, activity.productId, REQUEST_PURCHASE,
                activity.purchaseListener, activity.username);
    }
}

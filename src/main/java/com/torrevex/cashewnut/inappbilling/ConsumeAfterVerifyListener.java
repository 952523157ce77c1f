package com.torrevex.cashewnut.inappbilling;

/**
 * The consumption of a purchase the server has verified and the store holds.
 */
final class ConsumeAfterVerifyListener extends ConsumeListener {
    ConsumeAfterVerifyListener(InAppBillingActivity activity) {
        super(activity);
    }
}

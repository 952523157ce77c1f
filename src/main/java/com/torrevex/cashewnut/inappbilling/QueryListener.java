package com.torrevex.cashewnut.inappbilling;

/**
 * The inventory query after a finished purchase: verified like one found at setup.
 */
final class QueryListener extends InventoryListener {
    QueryListener(InAppBillingActivity activity) {
        super(activity);
    }
}

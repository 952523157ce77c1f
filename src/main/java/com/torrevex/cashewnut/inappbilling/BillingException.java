/*
 * Checked exception for billing failures, optionally carrying a message.
 */
package com.torrevex.cashewnut.inappbilling;

public final class BillingException extends Exception {
    public BillingException() {
    }

    public BillingException(String msg) {
        super(msg);
    }
}

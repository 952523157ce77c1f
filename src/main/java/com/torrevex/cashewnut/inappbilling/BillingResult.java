package com.torrevex.cashewnut.inappbilling;

/**
 * A billing call's response code (0 is success) and its message.
 */
public final class BillingResult {
    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return message;
    }
}

/*
 * Checked exception that carries a BillingResult; every constructor ends in the last one, which
 * uses the result's message as the exception message.
 */
package com.torrevex.cashewnut.inappbilling;

public final class BillingResultException extends Exception {
    public BillingResultException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public BillingResultException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingResultException(BillingResult result) {
        this(result, null);
    }

    public BillingResultException(BillingResult result, Exception cause) {
        super(result.message, cause);
        this.result = result;
    }

    /**
     * Package-private, so billing code in this package can read the response code and message
     * directly.
     */
    BillingResult result;

}

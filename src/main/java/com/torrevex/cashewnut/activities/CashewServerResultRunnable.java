/*
 * Shows the result of the Cashew server check on the diagnosis screen: "Yes" when the stored code
 * is 200 and "No" for any other value, including error codes.
 */
package com.torrevex.cashewnut.activities;

final class CashewServerResultRunnable implements Runnable {
    final Diagnosis diagnosis;

    final int code;

    CashewServerResultRunnable(Diagnosis diagnosis, int code) {
        this.diagnosis = diagnosis;
        this.code = code;
    }

    @Override
    public final void run() {
        if (code == 200) {
            diagnosis.cashewServerView.setText("Yes");
        } else {
            diagnosis.cashewServerView.setText("No");
        }
    }
}

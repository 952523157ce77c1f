/*
 * Shows the result of the AMQP server check on the diagnosis screen: "Yes" when the stored code is
 * 200 and "No" for any other value, including error codes.
 */
package com.torrevex.cashewnut.activities;

final class AmqpServerResultRunnable implements Runnable {
    final Diagnosis diagnosis;

    final int code;

    AmqpServerResultRunnable(Diagnosis diagnosis, int code) {
        this.diagnosis = diagnosis;
        this.code = code;
    }

    @Override
    public final void run() {
        if (code == 200) {
            diagnosis.amqpConnectionView.setText("Yes");
        } else {
            diagnosis.amqpConnectionView.setText("No");
        }
    }
}

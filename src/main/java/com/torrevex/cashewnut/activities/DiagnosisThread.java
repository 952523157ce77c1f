/*
 * Runs the three diagnosis checks one after another on its own thread, in the order Sthithi,
 * Cashew, AMQP, each against the URL stored on the diagnosis screen.
 */
package com.torrevex.cashewnut.activities;

final class DiagnosisThread extends Thread {
    final Diagnosis diagnosis;

    DiagnosisThread(Diagnosis diagnosis) {
        this.diagnosis = diagnosis;
    }

    @Override
    public final void run() {
        Diagnosis.checkSthithiServer(diagnosis, diagnosis.sthithiUrl);
        Diagnosis.checkCashewServer(diagnosis, diagnosis.versionUrl);
        Diagnosis.checkAmqpServer(diagnosis, diagnosis.amqpUrl);
    }
}

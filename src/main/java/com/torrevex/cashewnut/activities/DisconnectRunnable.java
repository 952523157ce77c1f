/*
 * Disconnects the AMQP manager without sending a final message, then starts a sync through
 * SyncManager with false.
 */
package com.torrevex.cashewnut.activities;

import com.torrevex.cashewnut.connection.OutgoingMessage;
import com.torrevex.cashewnut.connection.amqp.AmqpManager;
import com.torrevex.cashewnut.sync.SyncManager;

final class DisconnectRunnable implements Runnable {
    final MainTabsActivity activity;

    DisconnectRunnable(MainTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The cast on null selects the disconnect overload that takes an OutgoingMessage.
        AmqpManager.getInstance().disconnect((OutgoingMessage) null);
        SyncManager.getInstance().startSync(false);
    }
}

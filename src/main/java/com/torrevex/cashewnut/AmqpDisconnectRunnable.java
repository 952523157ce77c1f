/*
 * Runnable that resets messaging for a CashewnutActivity in two steps; the disconnect runs first,
 * so the sync that follows opens a new connection.
 */
package com.torrevex.cashewnut;

import com.torrevex.cashewnut.connection.OutgoingMessage;
import com.torrevex.cashewnut.connection.amqp.AmqpManager;
import com.torrevex.cashewnut.sync.SyncManager;

/**
 * Closes the AMQP connection, then starts a sync, which connects again.
 */
final class AmqpDisconnectRunnable implements Runnable {
    final CashewnutActivity activity;

    AmqpDisconnectRunnable(CashewnutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The cast picks the disconnect overload that takes an OutgoingMessage, and passes none.
        AmqpManager.getInstance().disconnect((OutgoingMessage) null);
        SyncManager.getInstance().startSync(false);
    }
}

/*
 * Starts a new InitialSyncThread on the shared SyncManager, with the flag true, each time it runs;
 * nothing from the owner fragment is read.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.sync.InitialSyncThread;
import com.torrevex.cashewnut.sync.SyncManager;

/**
 * Starts the initial sync process
 */
final class StartSyncRunnable implements Runnable {
    final ChatsFragment owner;

    StartSyncRunnable(ChatsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        SyncManager syncManager = SyncManager.getInstance();
        new InitialSyncThread(syncManager, true).start();
    }
}

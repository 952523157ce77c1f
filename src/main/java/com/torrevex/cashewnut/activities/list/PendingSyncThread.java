/*
 * Runs the pending sync off the calling thread: it calls SyncManager.getInstance, discards the
 * result, and then hands the vector to the data manager's syncPending.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.sync.SyncManager;

import java.util.Vector;

final class PendingSyncThread
        extends Thread {
    final Vector pending;

    PendingSyncThread(Vector pending) {
        this.pending = pending;
    }

    @Override
    public final void run() {
        SyncManager.getInstance();
        SyncManager.getDataManager().syncPending(this.pending);
    }
}

/*
 * Closes MainTabsActivity by calling finish() whenever it runs, and holds no other state.
 */
package com.torrevex.cashewnut.activities;

final class FinishRunnable implements Runnable {
    final MainTabsActivity activity;

    FinishRunnable(MainTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}

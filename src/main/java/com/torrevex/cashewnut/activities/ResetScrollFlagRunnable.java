/*
 * Sets MainTabsActivity.backPressedOnce back to false each time it runs, and holds no other state.
 */
package com.torrevex.cashewnut.activities;

final class ResetScrollFlagRunnable implements Runnable {
    final MainTabsActivity activity;

    ResetScrollFlagRunnable(MainTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.backPressedOnce = false;
    }
}

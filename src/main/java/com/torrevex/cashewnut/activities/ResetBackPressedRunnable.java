package com.torrevex.cashewnut.activities;

final class ResetBackPressedRunnable implements Runnable {
    final MainTabsActivity activity;

    ResetBackPressedRunnable(MainTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The next read of backPressedOnce sees false after this runs.
        activity.backPressedOnce = false;
    }
}

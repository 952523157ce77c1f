package com.torrevex.cashewnut.activities;

import com.torrevex.cashewnut.util.EventBus;

/**
 * Ends a complete logout on the UI thread: wipes the local data, closes the main tabs and returns
 * to the launcher.
 */
final class SettingsUiRunnable implements Runnable {
    final MainSettingsActivity activity;

    SettingsUiRunnable(MainSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        new CleanupRunnable(activity).run();
        EventBus.getInstance().post(EventBus.FINISH_REQUESTED);
        activity.postOnUiThread();
    }
}

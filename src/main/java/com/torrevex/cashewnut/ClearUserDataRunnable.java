package com.torrevex.cashewnut;

import android.content.Intent;

/**
 * Runs on the UI thread once the user's data is gone: drops the notifications and returns to the
 * launcher, which routes by what is stored.
 */
final class ClearUserDataRunnable implements Runnable {
    final CashewnutActivity activity;

    ClearUserDataRunnable(CashewnutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CashewnutApplication.cancelNotifications();
        activity.startActivity(new Intent(activity, LauncherActivity.class));
        activity.finish();
    }
}

package com.torrevex.cashewnut.activities;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

/**
 * Runs on the UI thread once the stored group shows the added members.
 */
final class GroupCreatedRunnable implements Runnable {
    final GroupCreateActivity activity;

    GroupCreatedRunnable(GroupCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CashewnutApplication.showCenterToast(activity.getApplicationContext(),
                activity.getString(R.string.members_added));
    }
}

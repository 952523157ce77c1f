package com.torrevex.cashewnut.activities;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class CreateGroupNetworkErrorRunnable implements Runnable {
    final GroupCreateActivity activity;

    CreateGroupNetworkErrorRunnable(GroupCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CashewnutApplication.showCenterToast(activity.getApplicationContext(),
                activity.getString(R.string.sender_network_unavailable));
    }
}

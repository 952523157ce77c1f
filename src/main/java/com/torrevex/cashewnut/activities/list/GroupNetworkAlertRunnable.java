/*
 * Shows the network-unavailable notice as a centered toast. Because it is a Runnable, it can be
 * posted to the UI thread, where a toast can be shown.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class GroupNetworkAlertRunnable implements Runnable {
    final GroupProfileActivity activity;

    GroupNetworkAlertRunnable(GroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CashewnutApplication.showCenterToast(this.activity.getApplicationContext(), this.activity.getString(R.string.sender_network_unavailable));

    }
}

/*
 * Runnable that shows GroupCreateActivity's network-unavailable string as a centered toast, using
 * the application context; CreateGroupNetworkErrorRunnable reuses it unchanged.
 */
package com.torrevex.cashewnut.activities;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

class AddMembersNetworkErrorRunnable implements Runnable {
    final GroupCreateActivity activity;

    AddMembersNetworkErrorRunnable(GroupCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CashewnutApplication.showCenterToast(activity.getApplicationContext(),
                activity.getString(R.string.sender_network_unavailable));
    }
}

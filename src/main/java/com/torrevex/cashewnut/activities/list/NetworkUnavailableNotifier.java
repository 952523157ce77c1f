/*
 * Runnable that shows the sender_network_unavailable string as a centred toast, using the group
 * profile activity's application context and resources.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class NetworkUnavailableNotifier implements Runnable {
    final GroupProfileActivity activity;

    NetworkUnavailableNotifier(GroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CashewnutApplication.showCenterToast(activity.getApplicationContext(), activity.getString(R.string.sender_network_unavailable));
    }
}

/*
 * Shows a centred network-unavailable toast using the create-group task's fragment context. Being
 * a Runnable, it can be handed to the UI thread, where toasts are shown.
 */
package com.torrevex.cashewnut.activities;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class NetworkErrorRunnable implements Runnable {
    final ContactsFragment.CreateGroupTask owner;

    NetworkErrorRunnable(ContactsFragment.CreateGroupTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        CashewnutApplication.showCenterToast(
            owner.fragment.context,
            owner.fragment.getString(R.string.sender_network_unavailable)
        );
    }
}

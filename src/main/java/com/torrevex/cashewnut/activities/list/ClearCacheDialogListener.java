/*
 * Dialog click handler that clears the cache through CacheClearer on the UI thread only while the
 * network is available. Offline it shows the network-unavailable toast and deletes nothing. The
 * which argument is ignored, so every button acts the same.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.DialogInterface;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class ClearCacheDialogListener implements android.content.DialogInterface.OnClickListener {
    final Info activity;

    ClearCacheDialogListener(Info activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (CashewnutApplication.isNetworkAvailable()) {
            activity.runOnUiThread(new CacheClearer(activity));
        } else {
            CashewnutApplication.showCenterToast(activity.getApplicationContext(), activity.getString(R.string.sender_network_unavailable));
        }
    }
}

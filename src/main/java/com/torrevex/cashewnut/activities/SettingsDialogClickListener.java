/*
 * Dialog button handler that refreshes the settings activity's data when a network is available
 * and otherwise shows a centered network-unavailable toast; the which argument is ignored, so
 * every button runs the same check.
 */
package com.torrevex.cashewnut.activities;

import android.content.DialogInterface;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class SettingsDialogClickListener implements
		DialogInterface.OnClickListener {
	final MainSettingsActivity activity;
	SettingsDialogClickListener(MainSettingsActivity activity){
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		boolean connected = CashewnutApplication.isNetworkAvailable();
		if (connected) {
			activity.refreshData();
		} else {
			CashewnutApplication.showCenterToast(activity.getApplicationContext(), 
					activity.getString(R.string.sender_network_unavailable));
		}	
	}

}

/*
 * Checks the search text and starts SingleContactSearch's SearchTask when the text is long enough
 * and the network is up. Earlier results are cleared first, so a rejected search leaves the list
 * empty.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.view.View;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class SearchClickListener implements View.OnClickListener {
	final SingleContactSearch activity;
	SearchClickListener(final SingleContactSearch a) {
		activity = a;
	}
	@Override
	public final void onClick(final View v) {
		activity.displayNames.clear();
		activity.resultAdapter.notifyDataSetChanged();
		// The input is trimmed and lowercased, so "  Ab12345 " becomes "ab12345", which has length
		// 7 and passes the check.
		String text = activity.searchInput.getText().toString().trim().toLowerCase();
		if (text == null && text.equals("")) {
			activity.searchInput.setError(activity.getString(R.string.search_contact_error));
			activity.searchInput.requestFocus();
		} else if (text.length() < 7) {
			activity.searchInput.setError(activity.getString(R.string.search_contact_error));
			activity.searchInput.requestFocus();
		} else {

			if (CashewnutApplication.checkNetworkConnected()) {
				activity.new SearchTask().execute(new String[] { text });
			}
			else {
				CashewnutApplication.showCenterToast(activity.getApplicationContext(),
				activity.getString(R.string.sender_network_unavailable));
			}
		}
	}
}

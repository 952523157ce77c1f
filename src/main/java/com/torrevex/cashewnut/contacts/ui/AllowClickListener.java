/*
 * Approves a contact request when its row's allow button is tapped. It reads the row position from
 * the button tag, sends flag 1 through ContactRequestAdapter.sendContactFlag and drops the row;
 * without a network it only shows a toast.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.view.View;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.model.ContactRequest;

import net.torrevex.aqua.life.R;

final class AllowClickListener implements View.OnClickListener {
	final ContactRequestAdapter adapter;
	AllowClickListener(final ContactRequestAdapter a) {
		adapter = a;
	}
	@Override
	public final void onClick(final View v) {
		try {
			if (CashewnutApplication.checkNetworkConnected()) {
				// The tag is the position written by getView for this row; any failure here ends
				// in the catch below.
				final int pos = ((Integer) v.getTag()).intValue();
				final ContactRequest r = adapter.getItem(pos);
				ContactRequestAdapter.sendContactFlag(r.requestIdText, 1); //1 is to approve friend request
				// items is the list the ArrayAdapter was built on, so removing from it removes the
				// row shown.
				adapter.items.remove(pos);
				adapter.notifyDataSetChanged();
			} else {
				CashewnutApplication
				.showCenterToast(adapter.context.getApplicationContext(),
						adapter.context.getString(R.string.no_interner_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

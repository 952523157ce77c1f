/*
 * Opens the invite screen for a result, so the owning InviteFriendsActivity receives the outcome
 * under request code 108; the intent is built from the shared app context while the launch goes
 * through the activity.
 */
package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.view.View;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.contacts.ui.InviteFriendsTabs;

/**
 * Starts {@link InviteFriendsTabs} activity
 */
final class InviteFriendsClickListener implements View.OnClickListener {
	final InviteFriendsActivity activity;

	InviteFriendsClickListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.startActivityForResult(new Intent(CashewnutActivity.appContext,
				InviteFriendsTabs.class), 108);
	}
}

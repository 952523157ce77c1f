/*
 * Puts the invite field's current text into an ACTION_SEND plain-text intent wrapped in a chooser
 * titled with the share string, so the user picks the target app each time, even when a default
 * exists.
 */
package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import net.torrevex.aqua.life.R;

/**
 * Shares the invite text, as edited, through any app that sends plain text.
 */
final class ShareClickListener implements View.OnClickListener {
	final InviteFriendsActivity activity;
	final EditText inviteInput;

	ShareClickListener(InviteFriendsActivity activity, EditText inviteInput) {
		this.activity = activity;
		this.inviteInput = inviteInput;
	}

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, inviteInput.getText().toString());
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
	}
}

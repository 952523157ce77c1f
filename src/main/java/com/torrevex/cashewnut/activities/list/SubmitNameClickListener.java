/*
 * Handles the submit button of a dialog that has a text field. With non-empty text and a
 * connection, it runs SetMemberRoleRunnable on the UI thread, passing checked as isAdmin.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class SubmitNameClickListener implements View.OnClickListener {
    final GroupProfileActivity activity;
    final boolean checked;
    final Dialog dialog;
    final TextView input;

    SubmitNameClickListener(GroupProfileActivity activity, TextView input, boolean checked, Dialog dialog) {
        this.activity = activity;
        this.input = input;
        this.checked = checked;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Empty input leaves the dialog open and does nothing; with no connection a notice is shown
        // instead. Whitespace-only input counts as non-empty.
        if (!this.input.getText().toString().equals("")) {
            if (!CashewnutApplication.checkNetworkConnected()) {
                CashewnutApplication.showCenterToast(this.activity.getApplicationContext(), this.activity.getString(R.string.sender_network_unavailable));
            } else {
                // runOnUiThread runs the task at once when already on the UI thread and otherwise
                // posts it; the typed text is not passed on.
                this.activity.runOnUiThread(new SetMemberRoleRunnable(this.activity, this.checked));
            }
            // The dialog closes on any non-empty submit, whether or not the request was started.
            this.dialog.dismiss();
        }
    }
}

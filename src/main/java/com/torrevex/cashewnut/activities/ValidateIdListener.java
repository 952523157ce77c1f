/*
 * Checks the id typed into the dialog's input after trimming it. An invalid id shows a toast and
 * keeps the dialog open. A valid id starts FetchProfileTask with the account id, password and
 * trimmed id when connected, or shows a no-connection toast otherwise.
 */
package com.torrevex.cashewnut.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class ValidateIdListener implements View.OnClickListener {
    final ContactsFragment owner;

    final EditText input;
    final Dialog dialog;

    ValidateIdListener(ContactsFragment owner, EditText input, Dialog dialog) {
        this.owner = owner;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (!ContactsFragment.isValidUsername(input.getText().toString().trim())) {
            CashewnutApplication.showCenterToast(owner.getActivity(), owner.getString(R.string.valid_cashewnut_id));
        } else {
            if (CashewnutApplication.checkNetworkConnected()) {
                owner.new FetchProfileTask().execute(owner.accountId, owner.accountPassword, input.getText().toString().trim());
            } else {
                CashewnutApplication.showCenterToast(owner.getActivity(), owner.getString(R.string.no_interner_connection));
            }
            // The dialog closes for any valid id, even when offline and nothing was fetched.
            dialog.dismiss();
        }
    }
}

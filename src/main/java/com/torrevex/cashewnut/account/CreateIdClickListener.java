/*
 * Validates the ID typed into a dialog. When it passes, the owning fragment is asked to create it
 * if a network is available, and the dialog is closed. When it fails, a toast explains the problem
 * and the dialog stays open for another try.
 */
package com.torrevex.cashewnut.account;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

/**
 * Listens for click events on the create ID button and proceeds to send a
 * create ID request
 */
final class CreateIdClickListener implements View.OnClickListener {
    final AccountSelectFragment owner;
    final EditText input;
    final Dialog dialog;

    CreateIdClickListener(AccountSelectFragment owner, EditText etUsername, Dialog dialog) {
        this.owner = owner;
        this.input = etUsername;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The value is stored on the owner, trimmed and lower-cased, before any check, so it holds
        // the last entry even when that entry is rejected.
        owner.enteredId = input.getText().toString().trim().toLowerCase();

        // Length must be 5 to 25 inclusive. For example, "abcd" (4) fails here, while "abcde" (5)
        // goes on to the pattern check.
        if(!owner.enteredId.trim().equals("") && owner.enteredId.trim().length() >= 5 && owner.enteredId.trim().length() <= 25) {
            if (!AccountSelectFragment.isValidId(owner.enteredId)) {
                CashewnutApplication.showCenterToast(owner.getContext(), owner.getString(R.string.valid_cashewnut_id));
            } else {
                //begin a new registration request
                if (CashewnutApplication.isNetworkAvailable()) {
                    owner.createCashewId();
                } else {
                    CashewnutApplication.showCenterToast(owner.getContext(), owner.getString(R.string.no_interner_connection));
                }

                // Dismissed whether or not a network was found, but not when the pattern check
                // failed.
                dialog.dismiss();
            }
        } else {
            CashewnutApplication.showCenterToast(owner.getContext(), owner.getString(R.string.valid_cashewnut_id));
        }
    }
}

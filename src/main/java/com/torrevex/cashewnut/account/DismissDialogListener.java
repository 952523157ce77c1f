/*
 * Click handler that dismisses the dialog passed at construction; the click does nothing else.
 */
package com.torrevex.cashewnut.account;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses dialogs and alert messages when clicked
 */
final class DismissDialogListener implements View.OnClickListener {
    final AccountSelectFragment owner;
    final Dialog dialog;

    DismissDialogListener(AccountSelectFragment owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}

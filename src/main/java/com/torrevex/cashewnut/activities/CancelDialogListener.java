/*
 * Dismisses the given dialog when its view is clicked, and leaves the contacts fragment's state as
 * it was.
 */
package com.torrevex.cashewnut.activities;

import android.app.Dialog;
import android.view.View;

final class CancelDialogListener implements View.OnClickListener {
    final ContactsFragment owner;

    final Dialog dialog;

    CancelDialogListener(ContactsFragment owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}

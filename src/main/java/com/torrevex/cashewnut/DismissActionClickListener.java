/*
 * Click listener whose only effect is dismissing the dialog it was built with; the activity it
 * holds is not touched.
 */
package com.torrevex.cashewnut;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel button of the password dialog: closes the dialog.
 */
final class DismissActionClickListener implements View.OnClickListener {
    final CashewnutActivity activity;
    final Dialog dialog;

    DismissActionClickListener(CashewnutActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}

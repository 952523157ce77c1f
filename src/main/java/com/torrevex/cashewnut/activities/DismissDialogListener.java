/*
 * Dismisses the given dialog when its view is clicked, and leaves the settings activity's state as
 * it was.
 */
package com.torrevex.cashewnut.activities;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener {
    final MainSettingsActivity activity;

    final Dialog dialog;

    DismissDialogListener(MainSettingsActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}

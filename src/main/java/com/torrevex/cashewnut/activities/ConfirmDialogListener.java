package com.torrevex.cashewnut.activities;

import android.content.DialogInterface;

/**
 * Any dialog button wired to this runs completeLogout; which is ignored.
 */
final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final MainSettingsActivity activity;

    ConfirmDialogListener(MainSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.completeLogout();
    }
}

/*
 * Whichever dialog button is pressed, closes the dialog and then finishes the settings activity
 * that owns the account task.
 */
package com.torrevex.cashewnut.activities;

import android.content.DialogInterface;

final class DismissAndFinishListener implements DialogInterface.OnClickListener {
    final MainSettingsActivity.AccountTask outer;

    DismissAndFinishListener(MainSettingsActivity.AccountTask outer) {
        this.outer = outer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        outer.activity.finish();
    }
}

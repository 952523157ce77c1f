/*
 * Unchecks the fingerprint checkbox on the settings screen when any button of the dialog it is
 * wired to is pressed.
 */
package com.torrevex.cashewnut.activities;

import android.content.DialogInterface;

final class ResetCheckboxListener implements DialogInterface.OnClickListener {
    final MainSettingsActivity activity;

    ResetCheckboxListener(MainSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.fingerPrintCheckbox.setChecked(false);
    }
}

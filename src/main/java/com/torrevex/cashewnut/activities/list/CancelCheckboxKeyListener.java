/*
 * Treats the back key in the feature4 dialog like cancel: it sets feature4Switch to the opposite
 * of checked and dismisses the dialog.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

final class CancelCheckboxKeyListener implements DialogInterface.OnKeyListener {
    final GroupProfileActivity activity;
    final boolean checked;
    final Dialog dialog;

    CancelCheckboxKeyListener(GroupProfileActivity groupProfileActivity, boolean checked, Dialog dialog) {
        activity = groupProfileActivity;
        this.checked = checked;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.feature4Switch.setChecked(!this.checked);
            dialog.dismiss();
        }
        // Returning true for every key consumes all of them, so the dialog's own key handling,
        // back included, never runs.
        return true;
    }
}

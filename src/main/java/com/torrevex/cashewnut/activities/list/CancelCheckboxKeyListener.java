package com.torrevex.cashewnut.activities.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key handler for the confirmation dialog.
 */
final class CancelCheckboxKeyListener implements DialogInterface.OnKeyListener {
    final GroupProfileActivity activity;
    final boolean checked;
    final Dialog dialog;

    CancelCheckboxKeyListener(GroupProfileActivity groupProfileActivity, boolean paramBoolean, Dialog dialog) {
        activity = groupProfileActivity;
        this.checked = paramBoolean;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent) {
        // 4 is the back key.
        if (paramInt == 4) {
            activity.feature4Switch.setChecked(!this.checked);
            dialog.dismiss();
        }
        // Returning true consumes every key, so keys other than back do nothing while the dialog
        // is shown.
        return true;
    }
}

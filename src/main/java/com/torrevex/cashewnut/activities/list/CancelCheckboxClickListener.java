/*
 * Handles the dialog's cancel control by setting feature4Switch to the opposite of checked and
 * closing the dialog.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Dialog;
import android.view.View;

final class CancelCheckboxClickListener implements View.OnClickListener {
    final GroupProfileActivity activity;
    final boolean checked;
    final Dialog dialog;

    CancelCheckboxClickListener(GroupProfileActivity activity, boolean checked, Dialog dialog) {
        this.activity = activity;
        this.checked = checked;
        this.dialog = dialog;

    }

    @Override
    public final void onClick(View view) {
        // If checked is the state the switch had been moved to, this puts it back.
        this.activity.feature4Switch.setChecked(!this.checked);
        this.dialog.dismiss();
    }
}

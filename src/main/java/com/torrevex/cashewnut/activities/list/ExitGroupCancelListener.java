/*
 * Handles the negative button of the exit-group prompt by finishing the whole
 * GroupProfileActivity, not just closing the dialog.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.DialogInterface;

final class ExitGroupCancelListener implements DialogInterface.OnClickListener {
    final GroupProfileActivity activity;

    ExitGroupCancelListener(GroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}

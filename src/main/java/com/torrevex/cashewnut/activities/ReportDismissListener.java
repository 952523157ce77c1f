/*
 * Whichever dialog button is pressed, closes the dialog and then finishes the report activity that
 * owns the profile load task.
 */
package com.torrevex.cashewnut.activities;

import android.content.DialogInterface;

final class ReportDismissListener implements DialogInterface.OnClickListener {
    final ReportActivity.ProfileLoadTask outer;

    ReportDismissListener(ReportActivity.ProfileLoadTask outer) {
        this.outer = outer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        outer.activity.finish();
    }
}

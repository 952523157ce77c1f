/*
 * Opens EditUserNameActivity from the report screen for a result. The reply reaches
 * ReportActivity.onActivityResult with request code 102.
 */
package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.view.View;

final class OpenEditUserNameListener implements View.OnClickListener {
    final ReportActivity activity;

    OpenEditUserNameListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(activity, EditUserNameActivity.class);
        activity.startActivityForResult(intent, 102);
    }
}

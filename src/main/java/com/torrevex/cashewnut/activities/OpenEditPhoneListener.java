/*
 * Opens EditPhoneNumberActivity from the report screen for a result. The reply reaches
 * ReportActivity.onActivityResult with request code 101.
 */
package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.view.View;

final class OpenEditPhoneListener implements View.OnClickListener {
    final ReportActivity activity;

    OpenEditPhoneListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(activity, EditPhoneNumberActivity.class);
        activity.startActivityForResult(intent, 101);
    }
}

/*
 * Starts ReportActivity for a result with request code 110. The intent is built from the shared
 * application context, while the launch and its result go through MainTabsActivity.
 */
package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.view.View;

import com.torrevex.cashewnut.CashewnutActivity;

final class OpenReportListener implements View.OnClickListener {
    final MainTabsActivity activity;

    OpenReportListener(MainTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(CashewnutActivity.appContext, ReportActivity.class);
        activity.startActivityForResult(intent, 110);
    }
}

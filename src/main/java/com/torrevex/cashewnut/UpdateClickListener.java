/*
 * Dialog button listener that opens a market: link built from this app's own package name.
 */
package com.torrevex.cashewnut;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torrevex.cashewnut.util.Logger;

/**
 * Update button of the new-version dialog: opens the app's store page.
 */
final class UpdateClickListener implements DialogInterface.OnClickListener {
    final CashewnutActivity activity;

    UpdateClickListener(CashewnutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // The market scheme needs a store app to handle it; without one startActivity throws,
            // the error is only logged, and the button does nothing visible.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Logger.log(CashewnutActivity.TAG + e.getMessage());
        }
    }
}

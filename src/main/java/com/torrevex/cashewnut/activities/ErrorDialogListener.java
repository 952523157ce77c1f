/*
 * Any dialog button wired to this stores a launch count of 10 through
 * CashewnutActivity.saveAppLaunchCount and does nothing else.
 */
package com.torrevex.cashewnut.activities;

import android.content.DialogInterface;

import com.torrevex.cashewnut.CashewnutActivity;

final class ErrorDialogListener implements DialogInterface.OnClickListener {
    ErrorDialogListener() {

    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CashewnutActivity.saveAppLaunchCount(10);
    }
}

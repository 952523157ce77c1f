package com.torrevex.cashewnut.account;

import android.content.DialogInterface;

/**
 * No operating click listener for alert dialogs
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
    final SigninFragment fragment;

    NoOpClickListener(SigninFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}

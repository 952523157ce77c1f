package com.torrevex.cashewnut.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torrevex.cashewnut.CashewnutActivity;

final class OpenMarketListener implements DialogInterface.OnClickListener {
    final Context context;

    OpenMarketListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (context != null) {
            CashewnutActivity.saveAppLaunchCount(0);
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

            // Together these flags open the store in its own task and keep it out of the back
            // stack.
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try {
                context.startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e) {
                context.startActivity(
                        new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                + context.getPackageName()
                                ))
                );
            }
        }
    }
}

/*
 * Ends the call and closes the screen when the hangup button is tapped, through
 * CallScreenActivity.hangUp.
 */
package com.torrevex.cashewnut.audiocall;

import android.view.View;

final class HangupClickListener implements View.OnClickListener {
    final CallScreenActivity activity;

    HangupClickListener(CallScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.hangUp();
    }
}

package com.torrevex.cashewnut.videocall;

import android.view.View;

/**
 * End button. It delegates to hangUp, which ends the call and closes the screen.
 */
final class HangupClickListener implements View.OnClickListener {

    final VideoCallScreenActivity activity;

    HangupClickListener(VideoCallScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        activity.hangUp();
    }
}

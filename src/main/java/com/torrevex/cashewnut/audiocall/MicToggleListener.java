package com.torrevex.cashewnut.audiocall;

import android.view.View;

import com.torrevex.cashewnut.SinchService;

import net.torrevex.aqua.life.R;

/**
 * Toggles the mic using micOn. Leaving the micOn == true state always works; returning to it
 * needs a started client.
 */
final class MicToggleListener implements View.OnClickListener {
    final CallScreenActivity activity;

    MicToggleListener(CallScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SinchService service = activity.sinchBinder.service;
        if (activity.micOn) {
            activity.micButton.setBackgroundResource(R.drawable.mic_spe_button_selected);
            activity.sinchBinder.getAudioController().mute();
            activity.micOn = false;
        } else {
            // If the client has not started, the click is ignored and micOn is left as it is.
            if (SinchService.isClientStarted(service)) {
                activity.micButton.setBackgroundResource(R.drawable.mic_spe_button_unselected);
                activity.sinchBinder.getAudioController().unmute();
                activity.micOn = true;
            }
        }
    }
}

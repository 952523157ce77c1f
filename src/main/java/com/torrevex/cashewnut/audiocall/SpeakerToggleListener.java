/*
 * Toggles the call speaker using speakerOff, with the button background matching the state.
 * Turning the speaker on always takes effect. Turning it back off requires a started client.
 */
package com.torrevex.cashewnut.audiocall;

import android.view.View;

import com.torrevex.cashewnut.SinchService;

import net.torrevex.aqua.life.R;

final class SpeakerToggleListener implements View.OnClickListener {
    final CallScreenActivity activity;

    SpeakerToggleListener(CallScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SinchService service = activity.sinchBinder.service;
        if (activity.speakerOff) {
            activity.speakerButton.setBackgroundResource(R.drawable.mic_spe_button_selected);
            activity.speakerOff = false;
            activity.sinchBinder.getAudioController().enableSpeaker();
        } else {
            // If the client has not started, the click is ignored: the speaker stays on and
            // speakerOff stays false.
            if (SinchService.isClientStarted(service)) {
                activity.speakerButton.setBackgroundResource(R.drawable.mic_spe_button_unselected);
                activity.speakerOff = true;
                activity.sinchBinder.getAudioController().disableSpeaker();
            }
        }
    }
}

package com.torrevex.cashewnut.videocall;

import android.view.View;

import com.torrevex.cashewnut.SinchService;

import net.torrevex.aqua.life.R;

/**
 * Mic toggle. A tap always mutes, but it unmutes only while the Sinch client is started. Otherwise
 * the mic stays muted.
 */
final class MicClickListener implements View.OnClickListener {
    final VideoCallScreenActivity activity;

    MicClickListener(VideoCallScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.micOn) {

            activity.micButton.setBackgroundResource(R.drawable.mic_spe_button_selected);
            activity.sinchBinder.getAudioController().mute();
            activity.micOn = false;


        } else {
            if (SinchService.isClientStarted(activity.sinchBinder.service)) {

                activity.micButton.setBackgroundResource(R.drawable.mic_spe_button_unselected);
                activity.sinchBinder.getAudioController().unmute();
                activity.micOn = true;

            }
        }

    }
}

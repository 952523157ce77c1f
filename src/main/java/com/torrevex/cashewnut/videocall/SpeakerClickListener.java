package com.torrevex.cashewnut.videocall;

import android.view.View;

import com.torrevex.cashewnut.SinchService;

import net.torrevex.aqua.life.R;

/**
 * Speaker toggle. speakerOff true means the speaker is off, so a tap enables it. A tap turns it off
 * only while the Sinch client is started, otherwise the tap is ignored.
 */
final class SpeakerClickListener implements View.OnClickListener {

    final VideoCallScreenActivity activity;

    SpeakerClickListener(VideoCallScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        if (activity.speakerOff) {
            activity.speakerButton.setBackgroundResource(R.drawable.mic_spe_button_selected);
            activity.speakerOff = false;
            activity.sinchBinder.getAudioController().enableSpeaker();
        } else {
            if (SinchService.isClientStarted(activity.sinchBinder.service)) {
                activity.speakerButton.setBackgroundResource(R.drawable.mic_spe_button_unselected);
                activity.speakerOff = true;
                activity.sinchBinder.getAudioController().disableSpeaker();
            }
        }

    }

}

package com.torrevex.cashewnut.videocall;

import android.view.View;

import com.sinch.android.rtc.video.VideoController;

/**
 * Attached to the local preview. Each tap toggles the capture device position between the front
 * and back camera.
 */
final class CameraSwitchClickListener implements View.OnClickListener {

    final VideoCallScreenActivity activity;
    final VideoController controller;

    CameraSwitchClickListener(VideoCallScreenActivity activity, VideoController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        controller.toggleCaptureDevicePosition();
    }
}

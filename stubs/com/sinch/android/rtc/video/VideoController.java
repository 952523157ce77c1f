// Stand-in for the Sinch SDK's VideoController: the local and remote video are plain Android views; the local one is mirrored for the front camera.
package com.sinch.android.rtc.video;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class VideoController {
	private final View localView;
	private final View remoteView;

	public VideoController(Context context) {
		localView = new FrameLayout(context);
		remoteView = new FrameLayout(context);
		localView.setScaleX(-1);
	}

	public View getLocalView() {
		return localView;
	}

	public View getRemoteView() {
		return remoteView;
	}

	public void toggleCaptureDevicePosition() {
		localView.setScaleX(-localView.getScaleX());
	}
}

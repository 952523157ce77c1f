// Stand-in for the Sinch SDK's SinchClient: a client under one user id that can call, in-process, the other clients started on this device.
package com.sinch.android.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.video.VideoController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the real client, which needs an application key and signs in to Sinch's service, this
 * stub connects nowhere: start succeeds whenever the user id is non-empty, and listeners hear of
 * it on the main looper.
 */
public class SinchClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<SinchClientListener> listeners = new CopyOnWriteArrayList<>();
	private final Context context;
	private final String userId;
	private final CallClient callClient;
	private AudioController audioController;
	private VideoController videoController;
	private volatile boolean started;

	SinchClient(Context context, String userId) {
		this.context = context;
		this.userId = userId;
		callClient = new CallClient(this);
	}

	public String getLocalUserId() {
		return userId;
	}

	public void addSinchClientListener(SinchClientListener listener) {
		listeners.add(listener);
	}

	public void start() {
		final SinchError error = userId == null || userId.isEmpty() ? new SinchError("A user id is needed to start") : null;
		started = error == null;
		for (SinchClientListener listener : listeners) {
			handler.post(() -> {
				if (error == null) {
					listener.onClientStarted(this);
				} else {
					listener.onClientFailed(this, error);
				}
			});
		}
	}

	public boolean isStarted() {
		return started;
	}

	public void terminate() {
		started = false;
		for (SinchClientListener listener : listeners) {
			handler.post(() -> listener.onClientStopped(this));
		}
	}

	public CallClient getCallClient() {
		return callClient;
	}

	public synchronized AudioController getAudioController() {
		if (audioController == null) {
			audioController = new AudioController(context);
		}
		return audioController;
	}

	public synchronized VideoController getVideoController() {
		if (videoController == null) {
			videoController = new VideoController(context);
		}
		return videoController;
	}
}

package com.torrevex.cashewnut.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The ringback a caller hears on the voice-call stream while the other side is being rung.
 */
public final class AudioRouter {
	private ToneGenerator tone;

	public AudioRouter(Context context) {
	}

	public final void start() {
		stop();
		try {
			tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
			tone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		} catch (RuntimeException e) {
			tone = null;
			Logger.log("AudioRouter " + e.getMessage());
		}
	}

	/** Safe to call when nothing plays. */
	public final void stop() {
		if (tone != null) {
			tone.stopTone();
			tone.release();
			tone = null;
		}
	}

	public final void playRingback() {
		start();
	}

	public final void stopRingback() {
		stop();
	}
}

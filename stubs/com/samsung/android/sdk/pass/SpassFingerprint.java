// Stand-in for Samsung Pass's SpassFingerprint: an identify request waits for the sensor touch a test supplies with touch(status, index).
package com.samsung.android.sdk.pass;

import android.content.Context;

import java.util.ArrayList;

public class SpassFingerprint {
	private static SpassFingerprint pending;
	private IdentifyListener listener;
	private ArrayList<Integer> intendedIndexes;
	private int identifiedIndex = -1;

	public SpassFingerprint(Context context) {
	}

	public void setIntendedFingerprintIndex(ArrayList<Integer> indexes) {
		intendedIndexes = indexes;
	}

	public void startIdentify(IdentifyListener identifyListener) {
		synchronized (SpassFingerprint.class) {
			if (pending != null) {
				throw new SpassInvalidStateException("Identify request is denied because a previous request is still in progress", 1);
			}
			listener = identifyListener;
			identifiedIndex = -1;
			pending = this;
		}
		identifyListener.onReady();
	}

	/** Only valid in onFinished after a successful identify. */
	public int getIdentifiedFingerprintIndex() {
		if (identifiedIndex < 0) {
			throw new IllegalStateException("No fingerprint was identified");
		}
		return identifiedIndex;
	}

	public String getGuideForPoorQuality() {
		return "Swipe your finger over the sensor again";
	}

	/**
	 * A finger on the sensor for the pending identify: status as onFinished reports it (0 identified,
	 * 4 timeout, 8 cancelled, 12 poor quality, 16 not matched, 51 denied); index is the finger's.
	 */
	public static void touch(int status, int index) {
		SpassFingerprint fingerprint;
		synchronized (SpassFingerprint.class) {
			fingerprint = pending;
			pending = null;
		}
		if (fingerprint == null) {
			return;
		}
		if (status == 0 && fingerprint.intendedIndexes != null && !fingerprint.intendedIndexes.contains(index)) {
			status = 16;
		}
		fingerprint.identifiedIndex = status == 0 ? index : -1;
		fingerprint.listener.onStarted();
		fingerprint.listener.onFinished(status);
		fingerprint.listener.onCompleted();
	}

	public interface IdentifyListener {
		void onFinished(int status);

		void onReady();

		void onStarted();

		void onCompleted();
	}
}

// Stand-in for the Sinch SDK's Call: one side of an in-process call between two clients of this device.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.video.VideoCallListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This stub carries no audio or video: a call is two linked Call objects in one process, one per
 * side, whose answer and end are mirrored on the peer and reported to listeners through the main
 * looper.
 */
public class Call {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<CallListener> listeners = new CopyOnWriteArrayList<>();
	private final String callId;
	private final String remoteUserId;
	private final boolean video;
	private final boolean outgoing;
	private final Details details = new Details();
	volatile CallState state = CallState.INITIATING;
	private volatile CallEndCause endCause = CallEndCause.NONE;
	Call peer;

	Call(String callId, String remoteUserId, boolean video, boolean outgoing) {
		this.callId = callId;
		this.remoteUserId = remoteUserId;
		this.video = video;
		this.outgoing = outgoing;
	}

	public String getCallId() {
		return callId;
	}

	public String getRemoteUserId() {
		return remoteUserId;
	}

	public CallState getState() {
		return state;
	}

	public Details getDetails() {
		return details;
	}

	/** A listener added late is told the state the call has already reached. */
	public void addCallListener(CallListener listener) {
		listeners.add(listener);
		if (state != CallState.INITIATING) {
			tell(listener, state);
		}
	}

	public void removeCallListener(CallListener listener) {
		listeners.remove(listener);
	}

	public void answer() {
		if (!outgoing && state == CallState.PROGRESSING && peer != null) {
			setState(CallState.ESTABLISHED);
			peer.setState(CallState.ESTABLISHED);
		}
	}

	public void hangup() {
		end(state == CallState.ESTABLISHED ? CallEndCause.HUNG_UP : outgoing ? CallEndCause.CANCELED : CallEndCause.DENIED);
	}

	synchronized void end(CallEndCause cause) {
		if (state == CallState.ENDED) {
			return;
		}
		endCause = cause;
		setState(CallState.ENDED);
		if (peer != null) {
			peer.end(cause);
		}
	}

	void setState(CallState newState) {
		state = newState;
		for (CallListener listener : listeners) {
			tell(listener, newState);
		}
	}

	private void tell(CallListener listener, CallState reached) {
		handler.post(() -> {
			if (reached == CallState.PROGRESSING) {
				listener.onCallProgressing(this);
			} else if (reached == CallState.ESTABLISHED) {
				listener.onCallEstablished(this);
				if (video && listener instanceof VideoCallListener) {
					((VideoCallListener) listener).onVideoTrackAdded(this);
				}
			} else if (reached == CallState.ENDED) {
				listener.onCallEnded(this);
			}
		});
	}

	public final class Details {
		public CallEndCause getEndCause() {
			return endCause;
		}

		public boolean isVideoOffered() {
			return video;
		}
	}
}

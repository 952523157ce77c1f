// Stand-in for the Sinch SDK's CallClient: places calls to, and takes calls from, the other clients started on this device.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.SinchClient;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the SDK, which routes calls through Sinch's service, this stub reaches only started
 * clients created in this process, found by user id; a call to anyone else has no peer and ends as
 * a timeout after a minute.
 */
public class CallClient {
	/** Unanswered calls end after this long. */
	static final long RING_MILLIS = 60000;
	private static final Map<String, CallClient> byUser = new ConcurrentHashMap<>();
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	private final List<CallClientListener> listeners = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final SinchClient client;

	public CallClient(SinchClient client) {
		this.client = client;
		if (client.getLocalUserId() != null) {
			byUser.put(client.getLocalUserId(), this);
		}
	}

	public void addCallClientListener(CallClientListener listener) {
		listeners.add(listener);
	}

	public Call getCall(String callId) {
		return calls.get(callId);
	}

	public Call callUser(String userId) {
		return place(userId, false);
	}

	public Call callUserVideo(String userId) {
		return place(userId, true);
	}

	private Call place(String userId, boolean video) {
		if (!client.isStarted()) {
			throw new IllegalStateException("SinchClient is not started");
		}
		String callId = UUID.randomUUID().toString();
		Call outgoing = new Call(callId, userId, video, true);
		calls.put(callId, outgoing);
		CallClient callee = byUser.get(userId);
		if (callee != null && callee.client.isStarted()) {
			Call incoming = new Call(callId, client.getLocalUserId(), video, false);
			outgoing.peer = incoming;
			incoming.peer = outgoing;
			callee.calls.put(callId, incoming);
			incoming.state = CallState.PROGRESSING;
			outgoing.setState(CallState.PROGRESSING);
			for (CallClientListener listener : callee.listeners) {
				handler.post(() -> listener.onIncomingCall(callee, incoming));
			}
		}
		handler.postDelayed(() -> {
			if (outgoing.state != CallState.ESTABLISHED) {
				outgoing.end(outgoing.peer == null ? CallEndCause.TIMEOUT : CallEndCause.NO_ANSWER);
			}
		}, RING_MILLIS);
		return outgoing;
	}
}

// Stand-in for the Sinch SDK's SinchClientListener: a client started, stopped or failed to start.
package com.sinch.android.rtc;

public interface SinchClientListener {
	void onClientStarted(SinchClient client);

	void onClientStopped(SinchClient client);

	void onClientFailed(SinchClient client, SinchError error);
}

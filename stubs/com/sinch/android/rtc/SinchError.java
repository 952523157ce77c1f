// Stand-in for the Sinch SDK's SinchError: why a client failed.
package com.sinch.android.rtc;

public class SinchError {
	private final String message;

	SinchError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}

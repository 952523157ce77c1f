// Stand-in for Firebase JobDispatcher's RetryStrategy (obfuscated t); t.a is the default exponential back-off.
package com.firebase.jobdispatcher;

public final class t {
	public static final t a = new t(30, 3600);
	final int initialSeconds;
	final int maximumSeconds;

	t(int initialSeconds, int maximumSeconds) {
		this.initialSeconds = initialSeconds;
		this.maximumSeconds = maximumSeconds;
	}

	int delay(int attempt) {
		return (int) Math.min((long) initialSeconds << Math.min(attempt - 1, 20), maximumSeconds);
	}
}

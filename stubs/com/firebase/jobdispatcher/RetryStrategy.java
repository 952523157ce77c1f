// Stand-in for Firebase JobDispatcher's RetryStrategy; DEFAULT_EXPONENTIAL is the default exponential back-off.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
	public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);
	final int initialSeconds;
	final int maximumSeconds;

	RetryStrategy(int initialSeconds, int maximumSeconds) {
		this.initialSeconds = initialSeconds;
		this.maximumSeconds = maximumSeconds;
	}

	int delay(int attempt) {
		return (int) Math.min((long) initialSeconds << Math.min(attempt - 1, 20), maximumSeconds);
	}
}

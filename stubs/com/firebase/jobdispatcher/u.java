// Stand-in for Firebase JobDispatcher's Trigger (obfuscated u); u.a is an execution window in seconds.
package com.firebase.jobdispatcher;

public final class u {
	public static a a(int windowStart, int windowEnd) {
		return new a(windowStart, windowEnd);
	}

	public static final class a {
		final int start;
		final int end;

		a(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}

// Stand-in for Firebase JobDispatcher's JobTrigger; ExecutionWindowTrigger is an execution window in seconds.
package com.firebase.jobdispatcher;

public final class JobTrigger {
	public static final class ExecutionWindowTrigger {
		final int start;
		final int end;

		ExecutionWindowTrigger(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}

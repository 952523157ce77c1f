// Stand-in for Firebase JobDispatcher's Trigger: executionWindow gives a window in seconds.
package com.firebase.jobdispatcher;

public final class Trigger {
	public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
		return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
	}
}

/*
 * Updates the call's duration label on the UI thread each time the timer ticks. Before the call
 * connects it shows the calling label. After that it shows the time since connectTime as mm:ss and
 * keeps that string in durationValue for recording when the call ends.
 */
package com.torrevex.cashewnut.audiocall;

import java.util.Locale;

import net.torrevex.aqua.life.R;

final class DurationUpdateTask implements Runnable {
    final CallScreenActivity.DurationTimerTask timerTask;

    DurationUpdateTask(CallScreenActivity.DurationTimerTask task) {
        timerTask = task;
    }

    @Override
    public final void run() {
        CallScreenActivity activity = timerTask.activity;

        if (activity.connectTime > 0) {
            activity.sinchBinder.getCall(activity.callId);
            if (activity.callConnected) {
                long currentTime = System.currentTimeMillis();
                // Whole seconds since connectTime are split into minutes and seconds: 125000 ms
                // gives 125 s, shown as 02:05. Minutes are not wrapped into hours, so 3725 s shows
                // as 62:05.
                long durationSeconds = (currentTime - activity.connectTime) / 1000L;
                long minutes = durationSeconds / 60L;
                long seconds = durationSeconds % 60L;
                activity.durationValue = String.format(Locale.US, "%02d:%02d", minutes, seconds);
                activity.durationText.setText(activity.durationValue);
            } else {
                activity.durationText.setText(R.string.calling_intial);
            }
        }
    }
}

/*
 * Scrolls the toggle listener's ScrollView to its bottom; it is posted so it runs after the panel
 * becomes visible.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.View;

final class ScrollDownTask implements Runnable {
    final ScheduleToggleListener activity;

    ScrollDownTask(ScheduleToggleListener parent) {
        activity = parent;
    }

    public void run() {
        activity.scrollView.fullScroll(View.FOCUS_DOWN);
    }
}

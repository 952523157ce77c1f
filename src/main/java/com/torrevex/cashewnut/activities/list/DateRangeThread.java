/*
 * Turns the two pickers of its DateRangeConfirmListener into a millisecond range covering whole
 * days. It asks the activity to load messages in that range, then dismisses the progress dialog
 * the listener opened.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.util.ProgressDialogHelper;

import java.util.Calendar;

final class DateRangeThread extends Thread {
    final DateRangeConfirmListener parent;

    DateRangeThread(DateRangeConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        Calendar fromCal = Calendar.getInstance();
        Calendar toCal = Calendar.getInstance();

        // Start of the from-day in local time; for example, 5 March gives 00:00:00. The
        // millisecond field keeps its value from getInstance, because set does not touch it.
        fromCal.set(
                parent.fromPicker.getYear(),
                parent.fromPicker.getMonth(),
                parent.fromPicker.getDayOfMonth(),
                0, 0, 0);
        long fromMillis = fromCal.getTimeInMillis();

        // 23:59:59 makes the to-day itself part of the range.
        toCal.set(
                parent.toPicker.getYear(),
                parent.toPicker.getMonth(),
                parent.toPicker.getDayOfMonth(),
                23, 59, 59);
        long toMillis = toCal.getTimeInMillis();

        parent.activity.loadMessagesInRange(fromMillis, toMillis, parent.label);
        ProgressDialogHelper.dismissProgress();
    }
}

/*
 * Copies the schedule dialog's choices into the activity's scheduleOptions and schedule fields
 * when the confirm button is pressed, then dismisses the dialog. Values are stored as strings,
 * with "-1" marking an option that is off. A chosen date and time is kept only if it lies in the
 * future; otherwise a toast asks for a future time.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Dialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.util.Logger;

import java.util.Calendar;

import net.torrevex.aqua.life.R;

final class ScheduleConfirmListener implements View.OnClickListener {
    final ConversationViewActivity activity;

    ScheduleConfirmListener(
            ConversationViewActivity conversationViewActivity,
            Spinner frequency,
            SwitchCompat tb_repeat,
            EditText s_repeattimes,
            SwitchCompat tb_send_now,
            SwitchCompat tb_none,
            SwitchCompat tb_schedule,
            DatePicker datePicker,
            TimePicker timePicker,
            Dialog dialog) {
        super();
        this.activity = conversationViewActivity;
        this.frequency = frequency;
        this.tb_repeat = tb_repeat;
        this.s_repeattimes = s_repeattimes;
        this.tb_send_now = tb_send_now;
        this.tb_none = tb_none;
        this.tb_schedule = tb_schedule;
        this.datePicker = datePicker;
        this.timePicker = timePicker;
        this.dialog = dialog;
    }

    final Spinner frequency;

    final SwitchCompat tb_repeat;

    final EditText s_repeattimes;

    final SwitchCompat tb_send_now;

    final SwitchCompat tb_none;

    final SwitchCompat tb_schedule;

    final DatePicker datePicker;

    final TimePicker timePicker;

    final Dialog dialog;

    public void onClick(View view) {
        // Every option is reset first, so a confirm never keeps choices from an earlier one; the
        // switches below then overwrite only the options that are on.
        this.activity.scheduleOptions.repeatTimes = "-1";
        this.activity.scheduleOptions.sendNow = "-1";
        this.activity.scheduleOptions.frequency = "1";
        this.activity.scheduleOptions.noneSelected = "-1";

        Calendar cal = Calendar.getInstance();
        // Frequency is the spinner's zero-based position as a string, replacing the "1" set above;
        // for example, the third entry gives "2".
        String s_freq = "" + this.frequency.getSelectedItemPosition();
        this.activity.scheduleOptions.frequency = s_freq;
        if (this.tb_repeat.isChecked()) {
            String repeat_times = " ";
            // If repeat is on but the repeat-count field is empty, the value stored is "-1", the
            // same as repeat off.
            if (this.s_repeattimes.getText().toString().trim().length() > 0) {
                repeat_times = this.s_repeattimes.getText().toString().trim();
            } else {
                repeat_times = "-1";
            }
            this.activity.scheduleOptions.repeatTimes = repeat_times;
        }

        if (this.tb_send_now.isChecked()) {
            // Send-now on is stored as "3", and none on is stored as "1" below.
            this.activity.scheduleOptions.sendNow = "3";
        }

        if (this.tb_none.isChecked()) {
            this.activity.scheduleOptions.noneSelected = "1";
        }

        if (this.tb_schedule.isChecked()) {
            this.activity.scheduleDay = this.datePicker.getDayOfMonth();
            this.activity.scheduleMonth = this.datePicker.getMonth();
            this.activity.scheduleYear = this.datePicker.getYear();
            this.activity.scheduleHour = this.timePicker.getCurrentHour();
            this.activity.scheduleMinute = this.timePicker.getCurrentMinute();
            cal.set(Calendar.YEAR, this.activity.scheduleYear);
            // DatePicker months are zero-based like Calendar.MONTH, so the picker value is set
            // directly.
            cal.set(Calendar.MONTH, this.activity.scheduleMonth);
            cal.set(Calendar.DAY_OF_MONTH, this.activity.scheduleDay);
            // getCurrentHour is on a 0–23 scale, matching HOUR_OF_DAY.
            cal.set(Calendar.HOUR_OF_DAY, this.activity.scheduleHour);
            cal.set(Calendar.MINUTE, this.activity.scheduleMinute);
            cal.set(Calendar.SECOND, 0);
            // scheduleTime holds the chosen moment as epoch milliseconds written as decimal text.
            this.activity.scheduleTime = "" + cal.getTime().getTime();
            try {
                if (this.activity.scheduleTime != null
                        && this.activity.scheduleTime.trim().length() > 0
                        && !this.activity.scheduleTime.equals("-1")) {
                    // Example: picking 09:05 today when it is 09:10 fails this test, shows the
                    // toast and resets scheduleTime to "-1"; picking 09:15 stores the time.
                    if (System.currentTimeMillis() < Long.parseLong(this.activity.scheduleTime)) {
                        this.activity.scheduleOptions.scheduledTime = Long.parseLong(this.activity.scheduleTime);
                    } else {
                        CashewnutApplication.showCenterToast(
                                this.activity.getApplicationContext(),
                                this.activity.getString(R.string.compose_future_time_for_message));
                        this.activity.scheduleTime = "-1";
                    }
                } else {
                    this.activity.scheduleOptions.scheduledTime = -1;
                }
            } catch (Exception e) {
                Logger.log(ConversationViewActivity.LOG_TAG
                        + e.getMessage());
            }
        } else {
            // With the schedule switch off, both the numeric and the string schedule times are
            // cleared to -1.
            this.activity.scheduleOptions.scheduledTime = -1;
            this.activity.scheduleTime = "-1";
        }
        this.dialog.dismiss();
    }
}

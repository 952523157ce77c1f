/*
 * Shows the scheduling panel when its switch is turned on and scrolls the enclosing ScrollView
 * down to it. When the switch is turned off, it hides the panel and clears the activity's
 * scheduleTime to "-1".
 */
package com.torrevex.cashewnut.activities.list;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class ScheduleToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ConversationViewActivity activity;

    ScheduleToggleListener(
            ConversationViewActivity conversationViewActivity,
            SwitchCompat toggle,
            LinearLayout panel,
            ScrollView scrollView) {
        super();
        this.activity = conversationViewActivity;
        this.toggle = toggle;
        this.panel = panel;
        this.scrollView = scrollView;
    }

    final SwitchCompat toggle;

    final LinearLayout panel;

    final ScrollView scrollView;

    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (this.toggle.isChecked()) {
            this.panel.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the panel's new visibility has been laid out;
            // scrolling at once would use the old content height.
            scrollView.post(new ScrollDownTask(this));
        } else {
            this.toggle.setChecked(false);
            activity.scheduleTime = "-1";
            this.panel.setVisibility(View.GONE);
        }
    }
}

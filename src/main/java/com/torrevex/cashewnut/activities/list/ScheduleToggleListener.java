package com.torrevex.cashewnut.activities.list;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Shows or hides the schedule picker panel as the switch changes.
 */
final class ScheduleToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ConversationViewActivity activity;

    ScheduleToggleListener(
            ConversationViewActivity conversationViewActivity,
            SwitchCompat a_tb,
            LinearLayout a_ll,
            ScrollView a_sv) {
        super();
        this.activity = conversationViewActivity;
        this.tb = a_tb;
        this.ll = a_ll;
        this.sv = a_sv;
    }

    final SwitchCompat tb;

    final LinearLayout ll;

    final ScrollView sv;

    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (this.tb.isChecked()) {
            this.ll.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the panel has been laid out. An immediate scroll
            // would use the old content height.
            sv.post(new ScrollDownTask(this));
        } else {
            this.tb.setChecked(false);
            // "-1" means no schedule time, the same marker ScheduleConfirmListener uses.
            activity.scheduleTime = "-1";
            this.ll.setVisibility(View.GONE);
        }
    }
}

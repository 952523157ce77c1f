/*
 * Handles the "to" tab of the date-range dialog. It hides the from picker, shows the to picker,
 * and sets the from tab to the primary colour and the to tab to white.
 */
package com.torrevex.cashewnut.activities.list;

import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import net.torrevex.aqua.life.R;

final class ToDateTabClickListener implements View.OnClickListener {
    final ConversationViewActivity activity;
    final DatePicker fromPicker;
    final DatePicker toPicker;
    final LinearLayout fromTab;
    final LinearLayout toTab;

    ToDateTabClickListener(ConversationViewActivity activity, DatePicker fromPicker,
                           DatePicker toPicker, LinearLayout fromTab, LinearLayout toTab) {
        this.activity = activity;
        this.fromPicker = fromPicker;
        this.toPicker = toPicker;
        this.fromTab = fromTab;
        this.toTab = toTab;
    }

    @Override
    public final void onClick(View v) {
        // GONE rather than INVISIBLE, so the hidden picker takes no space and the visible one
        // keeps the layout.
        fromPicker.setVisibility(View.GONE);
        toPicker.setVisibility(View.VISIBLE);
        fromTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
        toTab.setBackgroundColor(Color.WHITE);
    }
}

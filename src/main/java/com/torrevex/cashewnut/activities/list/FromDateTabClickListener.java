/*
 * Handles the "from" tab of the date-range dialog. It shows the from picker and hides the to
 * picker, so only one picker is visible at a time, and recolors both tab strips.
 */
package com.torrevex.cashewnut.activities.list;

import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import net.torrevex.aqua.life.R;

final class FromDateTabClickListener implements View.OnClickListener {
    final ConversationViewActivity activity;
    final DatePicker fromPicker;
    final DatePicker toPicker;
    final LinearLayout fromTab;
    final LinearLayout toTab;

    FromDateTabClickListener(ConversationViewActivity activity, DatePicker fromPicker,
                             DatePicker toPicker, LinearLayout fromTab, LinearLayout toTab) {
        this.activity = activity;
        this.fromPicker = fromPicker;
        this.toPicker = toPicker;
        this.fromTab = fromTab;
        this.toTab = toTab;
    }

    @Override
    public final void onClick(View v) {
        fromPicker.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the hidden picker takes no space and the visible one
        // keeps the dialog's layout.
        toPicker.setVisibility(View.GONE);
        // The colour comes from the activity's resources, so the tab follows the app's primary
        // colour.
        fromTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
        toTab.setBackgroundColor(Color.WHITE);
    }
}

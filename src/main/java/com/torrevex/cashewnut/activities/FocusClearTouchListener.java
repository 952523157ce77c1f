/*
 * On any touch, makes the touched view focusable, in touch mode too. It returns false so the view
 * still handles the touch normally.
 */
package com.torrevex.cashewnut.activities;

import android.view.MotionEvent;
import android.view.View;

final class FocusClearTouchListener implements View.OnTouchListener {
    final GroupCreateActivity activity;

    FocusClearTouchListener(GroupCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return false;
    }
}

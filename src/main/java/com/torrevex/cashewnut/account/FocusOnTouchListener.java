/*
 * On each touch, makes the view focusable, also in touch mode, and returns false so the event is
 * not consumed and the view still handles it.
 */
package com.torrevex.cashewnut.account;

import android.view.MotionEvent;
import android.view.View;

final class FocusOnTouchListener implements View.OnTouchListener {
    final LoginFragment fragment;

    FocusOnTouchListener(LoginFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return false;
    }
}

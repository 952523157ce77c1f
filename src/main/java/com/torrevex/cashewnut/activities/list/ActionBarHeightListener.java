/*
 * A one-shot pre-draw listener for the conversation list view. On the first draw pass it
 * unregisters itself and returns false, which cancels that pass. While an active CashewnutActivity
 * exists, it first reads the display rotation and the support action bar height.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.util.BitmapRotator;

final class ActionBarHeightListener implements ViewTreeObserver.OnPreDrawListener {
    final ConversationViewActivity activity;

    ActionBarHeightListener(ConversationViewActivity activityy) {
        activity = activityy;
    }

    @Override
    public final boolean onPreDraw() {
        // With no active activity there is no action bar to measure, so the listener only
        // unregisters itself.
        if (CashewnutActivity.activeInstance == null) {
            activity.listView.getViewTreeObserver().removeOnPreDrawListener(this);
        } else {
            Display displayy = ((WindowManager) CashewnutApplication.application.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = displayy.getRotation();
            int actionBarHeight = CashewnutActivity.activeInstance.getSupportActionBar().getHeight();
            // A height is chosen only when the bar is 48dp or 40dp tall: 48dp in portrait, or 40dp
            // when the display is rotated 90 or 270 degrees.
            if (actionBarHeight == BitmapRotator.dpToPx(48) || actionBarHeight == BitmapRotator.dpToPx(40)) {
                int dpToPx = BitmapRotator.dpToPx(48);
                if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                    dpToPx = BitmapRotator.dpToPx(40);
                }
            }
            activity.listView.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        return false;
    }
}

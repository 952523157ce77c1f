/*
 * Drives recording from touches on the view it is attached to. A press starts recording, lifting
 * or cancelling calls stopRecording(true), and dragging left past 100 dp calls
 * stopRecording(false). The recording flag lives on the activity, which refreshes its recording
 * view after each change.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.MotionEvent;
import android.view.View;

import com.torrevex.cashewnut.util.BitmapRotator;

final class SwipeTouchListener implements View.OnTouchListener {
    final ConversationViewActivity activity;
    
    SwipeTouchListener(ConversationViewActivity conversationViewActivity) {
        this.activity = conversationViewActivity;
    }
    
    public final boolean onTouch(View v, MotionEvent event) {
        // Action codes follow MotionEvent: 0 is down, 1 up, 2 move and 3 cancel.
        if (event.getAction() == 0) {
            if (!this.activity.hasPermission(1) || !this.activity.hasPermission(0)) {
                // Without both permissions, the press starts nothing and is left to the view's own
                // handling.
                return false;
            }
            this.activity.isRecording = this.activity.startRecording();
            this.activity.updateRecordingView();
        } else if (event.getAction() != 1 && event.getAction() != 3) {
            // Swiping left cancels.
            if (event.getAction() == 2 && this.activity.isRecording
                    && event.getX() < (-BitmapRotator.dpToPx(100))) {
                this.activity.stopRecording(false);
                this.activity.isRecording = false;
                this.activity.updateRecordingView();
            }
        } else if (this.activity.isRecording) {
            this.activity.stopRecording(true);
            this.activity.isRecording = false;
            this.activity.updateRecordingView();
        }
        // Every event that gets here is also passed to the view's own handler and then consumed.
        v.onTouchEvent(event);
        return true;
    }
}

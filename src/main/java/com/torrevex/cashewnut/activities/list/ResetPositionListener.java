/*
 * Snaps the activity's slide view back to x = 0 when its animation ends. The other animator
 * callbacks do nothing, so only the end of an animation moves the view.
 */
package com.torrevex.cashewnut.activities.list;

import android.animation.Animator;

final class ResetPositionListener implements Animator.AnimatorListener {
    final ConversationViewActivity activity;

    ResetPositionListener(ConversationViewActivity activityy) {
        activity = activityy;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        activity.slideView.setX(0.0F);
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }
}

/*
 * Hides the activity's slide view by setting it to GONE once its animation finishes. On Android a
 * cancelled animation also reaches onAnimationEnd, so a cancelled animation hides the view too.
 */
package com.torrevex.cashewnut.activities.list;

import android.animation.Animator;
import android.view.View;

final class HideViewAnimatorListener implements Animator.AnimatorListener {
    final ConversationViewActivity activity;

    HideViewAnimatorListener(ConversationViewActivity activityy) {
        activity = activityy;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        activity.slideView.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }
}

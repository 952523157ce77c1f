/*
 * A click handler bound to one activity and one dialog; a click only dismisses that dialog and
 * leaves the activity as it is.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog without touching any schedule values.
 */
final class ScheduleCancelListener implements View.OnClickListener {

    final ConversationViewActivity activity;

    /**
     * Both arguments are kept as given; a null dialog would fail only at the first click.
     */
    ScheduleCancelListener(
            ConversationViewActivity conversationViewActivity,
            Dialog dialog) {
        super();
        this.activity = conversationViewActivity;
        this.dialog = dialog;
    }

    final Dialog dialog;

    public void onClick(View view) {
        this.dialog.dismiss();
    }
}

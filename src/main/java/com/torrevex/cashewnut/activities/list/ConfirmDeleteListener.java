/*
 * On any button of the delete confirmation dialog, posts a DeleteSelectedTask to the UI thread,
 * and that task reads the activity and list position kept here.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.DialogInterface;

final class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final ConversationViewActivity activity;

    /**
     * Index into the activity's messageItems of the row the dialog was opened for.
     */
    final int pos;

    ConfirmDeleteListener(ConversationViewActivity conversationViewActivity, int ps) {
        super();
        this.activity = conversationViewActivity;
        this.pos = ps;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.runOnUiThread(new DeleteSelectedTask(this));
    }
}

package com.torrevex.cashewnut.activities.list;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog without touching any schedule values.
 */
final class DismissDialogListener2 implements View.OnClickListener {

    final ConversationViewActivity activity;

    DismissDialogListener2(
            ConversationViewActivity conversationViewActivity,
            Dialog a_dlg) {
        super();
        this.activity = conversationViewActivity;
        this.dlg = a_dlg;
    }

    final Dialog dlg;

    public void onClick(View arg0) {
        this.dlg.dismiss();
    }
}

/*
 * Dismisses the dialog it was given and nothing else. The activity reference is stored but not
 * read here.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener {
    final ConversationViewActivity activity;
    final Dialog dialog;

    DismissDialogListener(ConversationViewActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}

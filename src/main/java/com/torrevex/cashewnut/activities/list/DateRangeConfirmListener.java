/*
 * Handles the confirm button of the date-range dialog. If the conversation has messages, it shows
 * a progress dialog and starts a DateRangeThread, which reads this listener's pickers, label and
 * activity. The dialog is dismissed in every case.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.ProgressDialogHelper;

final class DateRangeConfirmListener implements View.OnClickListener {
    final ConversationViewActivity activity;
    final DatePicker fromPicker;
    final DatePicker toPicker;
    final String label;
    final Dialog dialog;

    DateRangeConfirmListener(ConversationViewActivity activity, DatePicker fromPicker,
                             DatePicker toPicker, String label, Dialog dialog) {
        this.activity = activity;
        this.fromPicker = fromPicker;
        this.toPicker = toPicker;
        this.label = label;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // With no messages loaded, nothing is searched and no progress dialog appears, but the
        // dialog still closes.
        if (activity.messageItems.size() > 0) {
            try {
                ProgressDialogHelper.showProgress(CashewnutActivity.activeInstance);
                new DateRangeThread(this).start();
            } catch (Exception e) {
                Logger.log(ConversationViewActivity.LOG_TAG + e.getMessage());
            }
        }
        // Dismissal does not wait for the thread, which reads the picker values after this method
        // returns.
        dialog.dismiss();
    }
}

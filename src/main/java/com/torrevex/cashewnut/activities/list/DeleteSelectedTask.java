/*
 * Runs on the UI thread after the delete is confirmed and hands the chosen row's header, with the
 * account id, to ScheduledMessageManager.markDelivered.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.model.MessageHeader;

final class DeleteSelectedTask implements Runnable {
    final ConfirmDeleteListener parent;

    DeleteSelectedTask(ConfirmDeleteListener parent) {
        this.parent = parent;
    }

    public void run() {
        ScheduledMessageManager.getInstance();
        // parent.pos must still index the same row of messageItems as when the dialog opened.
        ConversationItem selectedItem = parent.activity.messageItems
                .get(parent.pos);
        MessageHeader mh = selectedItem.threadInfo;
        ScheduledMessageManager.markDelivered(mh,
                ConversationViewActivity.accountId);
    }
}

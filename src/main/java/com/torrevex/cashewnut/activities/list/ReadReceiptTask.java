/*
 * Sends one prepared FullMessage through OutboundManager on whichever thread runs it; the activity
 * reference is kept but not used in run.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.FullMessage;

final class ReadReceiptTask implements Runnable {
    final FullMessage label;
    final ConversationViewActivity activity;

    ReadReceiptTask(ConversationViewActivity conversationViewActivity, FullMessage item) {
        super();
        this.activity = conversationViewActivity;
        this.label = item;
    }

    public final void run() {
        OutboundManager.getInstance().sendMessage(label);
    }
}

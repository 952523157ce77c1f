package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Message3;

/**
 * Hands the given message to the outbound sender when run.
 */
final class ReadReceiptTask implements Runnable {
    final Message3 label;
    final ConversationViewActivity activity;

    ReadReceiptTask(ConversationViewActivity conversationViewActivity, Message3 item) {
        super();
        this.activity = conversationViewActivity;
        this.label = item;
    }

    public final void run() {
        OutboundManager.getInstance().sendMessage(label);
    }
}

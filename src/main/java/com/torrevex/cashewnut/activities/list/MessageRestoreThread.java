/*
 * Re-queues selected messages on a background thread. positions holds adapter indexes as Integer
 * values, read from last to first. Each entry is mapped to its MessageHeader, reloaded from
 * MessageStore, marked as sending in the activity, saved as queued with serverId reset to -1, and
 * then passed by id to MessageSender.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.MessageSender;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.data.MessageStore;

import java.util.Vector;

final class MessageRestoreThread
        extends Thread {
    final ConversationViewActivity.SelectionHandler holder;
    final Vector positions;

    MessageRestoreThread(ConversationViewActivity.SelectionHandler handler, Vector positions) {
        this.holder = handler;
        this.positions = positions;
    }

    @Override
    public final void run() {
        // The loop has no condition of its own; the check below ends it once i drops below zero,
        // so an empty vector does nothing.
        for (int i = this.positions.size() - 1; ; i--) {
            if (i < 0) {
                return;
            }
            int j = ((Integer) this.positions.get(i)).intValue();
            MessageHeader message = holder.activity.messageItems
                    .get(j).threadInfo;
            // Entries whose id is -1 are skipped.
            if (message.id != -1) {
                MessageStore messageStore = new MessageStore();
                MessageHeader storedMessage = messageStore.getMessage(message.id, true);
                if (storedMessage != null) {
                    holder.activity.setMessageStatus(storedMessage, FullMessage.STATUS_SENDING);
                    storedMessage.status = FullMessage.STATUS_QUEUED;
                    storedMessage.serverId = -1;
                    MessageStore updateStore = new MessageStore();
                    // The stored row is updated before processMessage runs, and processMessage
                    // receives only the id.
                    updateStore.updateMessage(storedMessage, message.id);
                    MessageSender messageSender = new MessageSender();
                    messageSender.processMessage(message.id);
                }
            }
        }
    }
}

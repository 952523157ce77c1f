/*
 * Timer task that moves scheduled messages forward using two static maps in
 * ScheduledMessageManager. It first calls sendScheduledMessage for every entry of pendingSendTimes
 * with the stored time less 500 ms. Then it loads each due entry of messageScheduleTimes from
 * CallStore and either dispatches the user's own message locally or saves, dispatches and notifies
 * for another sender's message. Each pass has its own try block, so a failure in the first still
 * lets the second run, while an error inside a pass stops its remaining entries until the next
 * run.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.MessageEnvelope;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.util.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

final class MessageStatusPollTask extends TimerTask {
    final ScheduledMessageManager owner;
    final String cashewId;

    MessageStatusPollTask(ScheduledMessageManager owner, String cashewId) {
        super();
        this.owner = owner;
        this.cashewId = cashewId;
    }

    @Override
    public final void run() {
        try {
            Iterator<Map.Entry<Integer, Long>> iterator = ScheduledMessageManager.pendingSendTimes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Long> entry = iterator.next();
                ScheduledMessageManager.sendScheduledMessage((Integer) entry.getKey(), (Long) entry.getValue() - 500L);
            }
        } catch (Exception exception) {
            Logger.log(ScheduledMessageManager.TAG + exception.getMessage());
        }
        try {
            Iterator<Map.Entry<Integer, Long>> iterator2 = ScheduledMessageManager.messageScheduleTimes.entrySet().iterator();
            while (iterator2.hasNext()) {
                Map.Entry<Integer, Long> entry = iterator2.next();
                int messageId = (Integer) entry.getKey();
                // An entry is due once its time is at least 500 ms past, e.g. time 10000 is due at
                // 10500 but not at 10400.
                if ((Long) entry.getValue() <= System.currentTimeMillis() - 500L) {
                    MessageHeader message = CallStore.getInstance().getMessage(messageId);
                    // A missing message or one with id 0 or less keeps its map entry and is
                    // checked again on the next run.
                    if (message != null && message.id > 0) {
                        // A message whose sender equals cashewId is only dispatched with
                        // STATUS_LOCAL; others have their body prepared from the payload, are
                        // saved under messageId and dispatched as MESSAGE_SENT.
                        if (cashewId.equals(message.sender)) {
                            ScheduledMessageManager.dispatchMessage(message, MessageEnvelope.STATUS_LOCAL);
                        } else {
                            try {
                                message.prepareBody(message.payload);
                                new MessageStore();
                                MessageStore.saveMessage(message, messageId);
                                ScheduledMessageManager.dispatchMessage(message, MessageEnvelope.MESSAGE_SENT);
                                MessageEnvelope notification = new MessageEnvelope();
                                notification.header = message;
                                Vector<ChatEntry> entries = CallNotifier.getInstance().getEntries(message.id);
                                // The notification is shown only when CallNotifier has entries for
                                // the message.
                                if (entries != null) {
                                    notification.recipients = entries;
                                    CashewnutApplication.getInstance().showMessageNotification(notification);
                                }
                            } catch (Exception exception2) {
                                Logger.log(ScheduledMessageManager.TAG + exception2.getMessage());
                            }
                        }
                        // The entry is removed even if saving or notifying failed, because that
                        // inner error is caught before this point.
                        ScheduledMessageManager.messageScheduleTimes.remove(Integer.valueOf(messageId));
                    }
                }
            }
        } catch (Exception exception3) {
            Logger.log(ScheduledMessageManager.TAG + exception3.getMessage());
        }
    }
}

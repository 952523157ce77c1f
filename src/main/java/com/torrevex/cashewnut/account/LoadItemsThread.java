/*
 * Runs on its own thread to load the message headers for one query. Headers without a positive id
 * are handed on to be sent. The rest are stored with a sync state matching their direction and are
 * finally reported to ScheduledMessageManager as read, keyed by server id.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;

import java.util.HashMap;
import java.util.List;

/**
 * Loads thread items from database
 */
final class LoadItemsThread extends Thread {
    final ChatsFragment owner;
    final String query;

    LoadItemsThread(ChatsFragment owner, String query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public final void run() {
        List<MessageHeader> messages = CallStore.getInstance().getMessagesForThread(query);
        HashMap<Integer, String> receiptMap = new HashMap<Integer, String>();
        for(int i = 0; i < messages.size(); i++) {
            MessageHeader m = messages.get(i);
            String msgType;
            // A message counts as incoming when its sender differs from currentUserId, which must
            // be non-null here.
            if(!owner.currentUserId.equals(m.sender)) {
                msgType = FullMessage.TYPE_INCOMING;
            } else {
                msgType = FullMessage.TYPE_OUTGOING;
            }
            // Headers with an id of 0 or below go to sendMessage and are neither stored nor added
            // to the receipt map.
            if(m.id <= 0) {
                ScheduledMessageManager.sendMessage(m);
            } else {
                if(msgType.equals(FullMessage.TYPE_INCOMING)) {
                    m.syncStatus = FullMessage.STATE_INCOMING;
                } else {
                    m.syncStatus = FullMessage.STATE_OUTGOING;
                }
                MessageStore.store(m, m.id);
                // A repeated serverId overwrites the earlier entry, so the last header with that
                // id wins.
                receiptMap.put(m.serverId, msgType);
            }
        }
        // Called even when the map is empty, for example when every header had an id of 0 or
        // below.
        ScheduledMessageManager.markMessagesRead(receiptMap);
    }
}

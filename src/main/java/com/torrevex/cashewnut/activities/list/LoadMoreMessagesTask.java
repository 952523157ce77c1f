/*
 * Works on the activity's shared state: loadedCount as the paging offset, the loading row at
 * position 0, messageItems through addMessageItem, and unreadIds. Read marks are sent only after
 * every row of the page has been added.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;

import java.util.HashMap;
import java.util.List;

/**
 * Loads the next page of messages of the thread into the conversation list.
 */
final class LoadMoreMessagesTask implements Runnable {
    final ConversationViewActivity activity;

    LoadMoreMessagesTask(ConversationViewActivity conversationViewActivity) {
        super();
        this.activity = conversationViewActivity;
    }

    public final void run() {
        HashMap<Integer, String> hm = new HashMap<Integer, String>();
        // loadedCount is the offset into the thread, so each run continues where the last page
        // ended and then advances by the number of rows returned.
        List<MessageHeader> al = CallStore.getInstance().getMessages(activity.threadId, activity.loadedCount);
        activity.loadedCount = activity.loadedCount + al.size();
        int pos = 0;
        // The loading row at the top is removed before rows are added, and it is put back below
        // only for a full page.
        activity.updateListItem(activity.getLoadingItem(), pos, FullMessage.ACTION_REMOVE);
        for (int i = 0; i < al.size(); i++) {
            MessageHeader header = al.get(i);
            // hm starts empty and only shouldSkip receives it, so any entries marked read at the
            // end come from there.
            if (ConversationViewActivity.shouldSkip(hm, header))
                continue;

            if (this.activity.addMessageItem(header, true, FullMessage.ACTION_ADD)) {
                activity.adapter.notifyDataSetChanged();
            }
        }

        // A full page means there may be more to load.
        if (al.size() >= 20) {
            this.activity.updateListItem(activity.getLoadingItem(), 0, FullMessage.ACTION_ADD);
        }
        if (activity.unreadIds.size() > 0) {
            ScheduledMessageManager.markRead(activity.unreadIds);
            CashewnutApplication.cancelNotifications();
        }
        if (hm.size() > 0) {
            ScheduledMessageManager.markMessagesRead(hm);
        }
    }
}

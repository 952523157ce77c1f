/*
 * Applies one queued edit to the owner's conversation list, either appending an item or removing
 * one by position, and then refreshes the adapter.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.activities.list.ConversationItem;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.util.Logger;

/**
 * Applies changes to thread list by removing and adding conversation items
 */
final class ApplyChangeRunnable implements Runnable {
    final ChatsFragment owner;
    final int flag;
    final ConversationItem item;
    final int posToRemove;

    ApplyChangeRunnable(ChatsFragment owner, int flag, ConversationItem item, int posToRemove) {
        this.owner = owner;
        this.flag = flag;
        this.item = item;
        this.posToRemove = posToRemove;
    }

    @Override
    public final void run() {
        try {
            // Flags other than add and remove change nothing but still refresh the adapter. Any
            // exception, such as a position out of range, is logged and skips the refresh.
            if (flag == FullMessage.ACTION_ADD) {
                owner.conversations.add(item);
            } else if (flag == FullMessage.ACTION_REMOVE) {
                owner.conversations.remove(posToRemove);
            }
            owner.adapter.notifyDataSetChanged();
        } catch(Exception e) {
            Logger.log(ChatsFragment.LOG_TAG + e.getMessage());
        }
    }
}

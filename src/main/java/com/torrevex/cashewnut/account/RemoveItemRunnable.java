/*
 * Removes one conversation by index and its timestamp entry by key, then refreshes the adapter.
 */
package com.torrevex.cashewnut.account;

/**
 * Removes an item from recent conversation table and refreshes the adapter
 */
final class RemoveItemRunnable implements Runnable {
    final ChatsFragment owner;
    final int index;
    final String key;

    RemoveItemRunnable(ChatsFragment owner, int index, String key) {
        this.owner = owner;
        this.index = index;
        this.key = key;
    }

    @Override
    public final void run() {
        // index must be within the list; an out-of-range value throws before the timestamp or the
        // adapter is touched.
        owner.conversations.remove(index);
        if(owner.threadTimestamps.containsKey(key)) {
            owner.threadTimestamps.remove(key);
        }
        owner.adapter.notifyDataSetChanged();
    }
}

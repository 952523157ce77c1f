package com.torrevex.cashewnut.account;

/**
 * Clears the entries in the recent conversations table and refreshes the adapter
 */
final class ClearListRunnable implements Runnable {
    final ChatsFragment owner;

    ClearListRunnable(ChatsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Clears the list and the timestamps together so they stay in step; run on the UI thread.
        owner.conversations.clear();
        owner.threadTimestamps.clear();
        owner.adapter.notifyDataSetChanged();
    }
}

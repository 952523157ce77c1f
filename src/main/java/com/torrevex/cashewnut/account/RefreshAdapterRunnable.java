package com.torrevex.cashewnut.account;

/**
 * Refreshes the adapter on recent conversations table
 */
final class RefreshAdapterRunnable implements Runnable {
    final ChatsFragment owner;

    RefreshAdapterRunnable(ChatsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // notifyDataSetChanged must run on the UI thread, which is why this is posted as a
        // Runnable.
        owner.adapter.notifyDataSetChanged();
    }
}

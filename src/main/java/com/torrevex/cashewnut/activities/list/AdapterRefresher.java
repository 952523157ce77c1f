/*
 * Runnable that calls notifyDataSetChanged on NewMessageActivity's contact adapter, so the list
 * rebinds its rows from the adapter's current data.
 */
package com.torrevex.cashewnut.activities.list;

final class AdapterRefresher implements Runnable {
    final NewMessageActivity newMessageActivity;

    AdapterRefresher(NewMessageActivity newMessageActivity) {
        this.newMessageActivity = newMessageActivity;
    }

    @Override
    public final void run() {
        newMessageActivity.contactAdapter.notifyDataSetChanged();
    }
}

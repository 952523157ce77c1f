/*
 * On a swipe refresh, empties the owner's conversation list and timestamps, reconnects the
 * messaging client and starts a fresh LoadThreadsTask.
 */
package com.torrevex.cashewnut.account;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;

import com.torrevex.cashewnut.connection.amqp.AmqpClient;
import com.torrevex.cashewnut.util.Logger;

/**
 * Chat thread list refresh listener -- clears the current threads, reconnects
 * and starts the background task again
 */
final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final ChatsFragment owner;

    RefreshListener(ChatsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onRefresh() {
        owner.conversations.clear();
        owner.threadTimestamps.clear();
        // Refreshes the adapter at once so the emptied list is shown before the reload runs.
        owner.adapter.notifyDataSetChanged();
        AmqpClient.getInstance().reconnect();
        try {
            // From Honeycomb on, the thread pool executor lets this task run alongside other
            // AsyncTasks instead of queueing on the default serial executor. A failure to start it
            // is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                owner.new LoadThreadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
            } else {
                owner.new LoadThreadsTask().execute("-1", true);
            }
        } catch(Exception e) {
            Logger.log(ChatsFragment.LOG_TAG + e.getMessage());
        }
    }
}

/*
 * Passes an item list, built before the task runs, to the activity's showConversationItems when
 * the task executes.
 */
package com.torrevex.cashewnut.activities.list;

import java.util.ArrayList;

final class ConversationLoadTask implements Runnable {
    final ConversationViewActivity activity;
    final ArrayList items;

    ConversationLoadTask(ConversationViewActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run() {
        activity.showConversationItems(items);
    }
}

/*
 * Moves the conversation list to its last row with a large negative top offset, pushing the list
 * as far down as its content allows.
 */
package com.torrevex.cashewnut.activities.list;

final class ScrollToLatestTask implements Runnable {

    ScrollToLatestTask(ConversationViewActivity conversationViewActivity) {
        super();
        this.activity = conversationViewActivity;
    }

    final ConversationViewActivity activity;

    public void run() {
        activity.listView.setSelectionFromTop(
                activity.messageItems.size() - 1,
                -100000
                        - activity.listView.getPaddingTop());
    }
}

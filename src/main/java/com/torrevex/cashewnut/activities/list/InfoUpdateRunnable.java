/*
 * Fetches both counts from the CallStore singleton, stores them in Info's fields and shows them as
 * decimal text.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.data.store.CallStore;

/**
 * Re-reads the message and unread counts into the Info screen's views.
 */
final class InfoUpdateRunnable implements Runnable {
    final Info info;

    InfoUpdateRunnable(Info info) {
        this.info = info;
    }

    @Override
    public final void run() {
        info.unreadCount = CallStore.getInstance().getUnreadCount(info.cashewId);
        // The same unread number fills both its count view and the push badge.
        info.unreadCountView.setText(info.unreadCount + "");
        info.pushBadgeView.setText(info.unreadCount + "");
        info.messageCount = CallStore.getInstance().getMessageCount();
        info.messageCountView.setText(info.messageCount + "");
    }
}

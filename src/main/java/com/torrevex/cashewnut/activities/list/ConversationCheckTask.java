/*
 * Calls handleExternalConversation only when appType is neither AQUA nor CASHEW (ignoring case)
 * and the static recipient passes isValidRecipient.
 */
package com.torrevex.cashewnut.activities.list;

final class ConversationCheckTask implements Runnable {
    final ConversationViewActivity activity;

    ConversationCheckTask(ConversationViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.appType.equalsIgnoreCase("AQUA")
                && !activity.appType.equalsIgnoreCase("CASHEW")
                && ConversationViewActivity.isValidRecipient(ConversationViewActivity.recipient)) {
            activity.handleExternalConversation();
        }
    }
}

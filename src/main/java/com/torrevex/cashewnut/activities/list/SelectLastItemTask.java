/*
 * Selects the adapter's last row in the conversation list.
 */
package com.torrevex.cashewnut.activities.list;

final class SelectLastItemTask implements Runnable {
    
    SelectLastItemTask(ConversationViewActivity conversationViewActivity) {
        super();
        this.activity = conversationViewActivity;
    }
    
    final ConversationViewActivity activity;
    
    public void run() {
        // Counts of 0 or 1 both select index 0; for example, 5 rows select index 4.
        activity.listView.setSelection(activity.adapter
                .getCount() - 1 > 0 ? activity.adapter.getCount() - 1 : 0);
    }
}

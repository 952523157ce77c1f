/*
 * Applies one change to the activity's message list and refreshes the adapter. EVENT_ADDED appends
 * the item and re-sorts the whole list, ignoring the index. EVENT_REMOVED removes by index. Any
 * other action only notifies. An exception, such as an out-of-range index, is logged, and the
 * notify is then skipped.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.util.Logger;

import java.util.Collections;

final class ListUpdateTask implements Runnable {
    final ConversationViewActivity activity;
    final int action;
    final int position;
    final ConversationItem entry;

    ListUpdateTask(ConversationViewActivity activityy, int change, ConversationItem item, int index) {
        activity = activityy;
        action = change;
        entry = item;
        position = index;
    }

    @Override
    public final void run() {
        try {
            if (action == FullMessage.EVENT_ADDED) {
                activity.messageItems.add(entry);
                // The sort puts the new item where ConversationComparator orders it, so the add
                // position is not the end of the list.
                Collections.sort(activity.messageItems, activity.new ConversationComparator());
            } else if (action == FullMessage.EVENT_REMOVED) {
                activity.messageItems.remove(position);
            }
            activity.adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.log(ConversationViewActivity.LOG_TAG + ex.getMessage());
        }

    }
}

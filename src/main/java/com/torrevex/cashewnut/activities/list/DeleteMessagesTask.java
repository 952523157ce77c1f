/*
 * Deletes the list rows at the given positions from a conversation screen. Each message is flagged
 * in MessageStore for a local-only or a server deletion and removed from messageItems, and date
 * headers left with no messages under them are then dropped. Server ids of sent messages are
 * collected with their status and passed to ScheduledMessageManager.markMessagesRead once the loop
 * ends. When the list becomes empty, the activity sets a result and finishes.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.Intent;

import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

final class DeleteMessagesTask implements Runnable {
    final ConversationViewActivity activity;
    
    /**
     * Indexes into activity.messageItems, read as Integers.
     */
    final Vector positions;

    DeleteMessagesTask(
            ConversationViewActivity conversationViewActivity,
            Vector positions) {
        super();
        this.activity = conversationViewActivity;
        this.positions = positions;
    }

    @SuppressWarnings("unchecked")
	public void run() {

        HashMap<Integer, String> list = new HashMap<Integer, String>();

        Vector<Integer> delete = this.positions;

        int i;
        // Positions are processed from last to first. When they are in ascending order, removing a
        // later row leaves the indexes still to be processed pointing at the same rows.
        for (i = delete.size() - 1; i >= 0; i--) {
            int pos = delete.elementAt(i);
            ConversationItem selectedItem = activity.messageItems.get(pos);
            MessageHeader mh = selectedItem.threadInfo;
            String status = selectedItem.status;
            // If the message isn't sent yet, it is only marked for local delete, so it is never sent.
            if (mh.serverId <= 0) {
                MessageHeader unsent = MessageStore.getMessage(mh.id, true);
                unsent.syncStatus = FullMessage.SYNC_DELETE_LOCAL;
                MessageStore.updateMessage(unsent, mh.id);
                activity.messageItems.remove(pos);
                activity.adapter.notifyDataSetChanged();
                
            } else {
                
                int id = mh.id;
                MessageStore ds = new MessageStore();
                MessageHeader h = ds.getMessage(id, true);
                // A sent message still in pending status is deleted only locally; any other sent
                // message is also flagged for deletion on the server.
                if (status.equals(FullMessage.STATUS_PENDING)) {
                    h.syncStatus = FullMessage.SYNC_DELETE_LOCAL;
                } else {
                    h.syncStatus = FullMessage.SYNC_DELETE;
                }
                ds = new MessageStore();
                ds.updateMessage(h, id);

                activity.messageItems.remove(pos);
                activity.adapter.notifyDataSetChanged();
                // Only sent messages reach this map, keyed by server id.
                list.put(mh.serverId, status);
            }

            // if deleted is the last message in the conversation
            if (pos == activity.messageItems.size()) {
                ConversationItem lastitem = activity.messageItems.get(pos - 1);
                MessageHeader m = lastitem.threadInfo;
                if (m.viewType == FullMessage.TYPE_DATE_HEADER) {
                    activity.messageItems.remove(pos - 1);
                    Calendar cal = Calendar.getInstance();
                    // The timestamp is cut back to midnight in the device's time zone, the key
                    // used in dateHeaders; for example, 14:30 on a day becomes 00:00:00.000 of
                    // that day.
                    cal.setTime(new Date(m.timestamp));
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    long todayTime = cal.getTimeInMillis();
                    if (activity.dateHeaders.contains(todayTime)) {
                        activity.dateHeaders.remove(Long.valueOf(todayTime));
                    }
                }
            } else if (activity.messageItems.size() < 2) {
                // DO NOTHING
            } else {
                // After the removal, pos holds the row that followed the deleted one. Two date
                // headers in a row mean the first has lost all its messages.
                ConversationItem msg1 = activity.messageItems.get(pos - 1);
                ConversationItem msg2 = activity.messageItems.get(pos);
                if (msg1.threadInfo.viewType == FullMessage.TYPE_DATE_HEADER
                        && msg2.threadInfo.viewType == FullMessage.TYPE_DATE_HEADER) {
                    activity.messageItems.remove(pos - 1);
                }
            }
        }

        ScheduledMessageManager.markMessagesRead(list);

        if (activity.messageItems.size() <= 0) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("threadId", activity.threadId);
            returnIntent.putExtra("delete_item", true);
            // The caller receives result code 100 with the thread id and a delete_item flag.
            activity.setResult(100, returnIntent);
            activity.finish();
        }

    }
}

/*
 * Handles taps on conversation list rows. A tap right after a long press is swallowed once through
 * the activity's longClickHandled flag. While an action mode is active, a tap toggles the row's
 * selection. Otherwise the row's message is opened, unlocked or revealed, depending on whether it
 * was sent, locked, concealed and unread. Every handled tap ends with an adapter refresh.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.View;
import android.widget.AdapterView;

import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.model.MessageConstants;

import java.util.Vector;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final ConversationViewActivity activity;

    ItemClickListener(ConversationViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ItemLongClickListener sets this flag. Clearing it here lets the following tap act
        // normally.
        if (activity.longClickHandled) {
            activity.longClickHandled = false;
        } else {
            if (activity.actionMode == null) {
                Message message = activity.messageItems.get(position).threadInfo;

                // A high-priority message cancels the pending alert before any other handling.
                if (message.action == MessageConstants.PRIORITY_HIGH) {
                    activity.cancelAlert();
                }

                boolean isSent = activity.messageItems.get(position).status
                        .equals(MessageConstants.SENT);

                // A received message with restriction above 2 opens only if it is locked, or
                // concealed and unread (readTime below 0). A received message with restriction 2
                // or lower gets no action.
                if (message.restriction > 2 && !isSent) {
                    if (ConversationViewActivity.isLocked(message)
                            || (ConversationViewActivity.isConcealed(message) && message.readTime < 0L)) {
                        activity.openMessage(message);
                    }
                } else if (isSent) {
                    // A locked message is unlocked whether or not it is concealed. The first two
                    // branches lead to the same call.
                    if (ConversationViewActivity.isLocked(message)
                            && ConversationViewActivity.isConcealed(message) && message.readTime < 0L) {
                        activity.unlockMessage(position);
                    } else if (ConversationViewActivity.isLocked(message)) {
                        activity.unlockMessage(position);
                    } else if (ConversationViewActivity.isConcealed(message) && message.readTime < 0L) {
                        // A concealed, unread sent message is revealed and its server id queued as
                        // read. markRead skips id -1 and does nothing without a network.
                        activity.revealMessage(message);
                        Vector<Integer> messageIds = new Vector<Integer>();
                        messageIds.add(message.serverId);
                        ScheduledMessageManager.markRead(messageIds);
                    }
                }
            } else {
                activity.toggleSelection(position);
            }

            // Runs for every tap that was not swallowed, even when no branch above changed
            // anything.
            activity.adapter.notifyDataSetChanged();
        }
    }
}

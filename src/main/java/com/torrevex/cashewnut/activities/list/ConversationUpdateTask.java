/*
 * Applies one message event or upload-progress report to the conversation activity, as a Runnable
 * built with the event type and its payload. Message headers go through applyMessage. When an
 * added message is applied and no selection is pending, the list scrolls to its last row. Upload
 * progress updates the matching item's percent and job id in place, then refreshes the adapter.
 * Nothing happens for EVENT_NONE or for a payload of any other type.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.connection.amqp.UploadProgress;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;

final class ConversationUpdateTask implements Runnable {
    final Object data;     /* Either a MessageHeader or an UploadProgress */
    final ConversationViewActivity activity;
    final int eventType;

    ConversationUpdateTask(ConversationViewActivity instance, int event , Object payload) {
        activity = instance;
        this.eventType = event;
        data = payload;
    }

    @Override
    public final void run() {
        if (eventType != FullMessage.EVENT_NONE) {
            if (data instanceof MessageHeader) {
                MessageHeader message = (MessageHeader) data;
                // A positive sentTime means the header carries a send time. A sentTime of zero or
                // less skips the sent marking and uses the plain apply branch below.
                if (((MessageHeader) data).sentTime > 0L) {
                    // Messages outside the local thread are marked sent with their own timestamp
                    // before being applied. Local-thread messages are applied unmarked by the next
                    // block. The two tests are exclusive, so each message is applied once here.
                    if (!(ConversationViewActivity.LOCAL_THREAD_ID.equals(message.threadId))) {
                        message.markSent(message.sentTime);
                        boolean isapplied = activity.applyMessage(message, false, eventType);
                        if (isapplied) {
                            if (eventType == FullMessage.EVENT_ADDED) {
                                // A pending selection takes precedence over auto-scrolling to the
                                // newest message.
                                if (activity.pendingSelection == null) {
                                    if (activity.listView != null) {
                                        if (activity.adapter != null) {
                                            // With 5 rows this selects row 4. With 0 rows it gives
                                            // -1, which the next line raises to 0.
                                            int itemCount = activity.adapter.getCount() - 1;
                                              /* Clamp to 0 when the list is empty */
                                            int position = (itemCount > 0) ? itemCount : 0;
                                            activity.listView.setSelection(position);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (ConversationViewActivity.LOCAL_THREAD_ID.equals(message.threadId)) {
                        boolean isapplied = activity.applyMessage(message, false, eventType);
                        if (isapplied) {
                            if (eventType == FullMessage.EVENT_ADDED) {
                                if (activity.pendingSelection == null) {
                                    if (activity.listView != null) {
                                        if (activity.adapter != null) {
                                            int itemCount = activity.adapter.getCount() - 1;
                                            int position = (itemCount > 0) ? itemCount : 0;
                                            activity.listView.setSelection(position);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    boolean isapplied = activity.applyMessage(message, false, eventType);
                    if (isapplied) {
                        if (eventType == FullMessage.EVENT_ADDED) {
                            if (activity.pendingSelection == null) {
                                if (activity.listView != null) {
                                    if (activity.adapter != null) {
                                        int itemCount = activity.adapter.getCount() - 1;
                                        int position = (itemCount > 0) ? itemCount : 0;
                                        activity.listView.setSelection(position);
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (data instanceof UploadProgress) {
                UploadProgress progress = (UploadProgress) data;
                if (eventType == FullMessage.EVENT_UPDATED) {
                    // Finds the list row for this upload by progress.state. A negative result
                    // means no row matches, and the report is dropped.
                    int pos = ConversationViewActivity.findItemPosition(activity, progress.state);
                    /* report progress*/
                    if (pos >= 0) {
                        ConversationItem conversationItem = activity.messageItems.get(pos);
                        // The item's position and groupId fields hold the upload percent and job
                        // id, and notifyDataSetChanged redraws the rows with them.
                        conversationItem.position = (progress.percent);
                        conversationItem.groupId = (progress.jobId);
                        activity.adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }
}

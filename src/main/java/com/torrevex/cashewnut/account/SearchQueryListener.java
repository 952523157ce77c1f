/*
 * Filters the chat list as the user types in a SearchView. The first non-empty query copies the
 * conversations into owner.listItems, and each later change rebuilds adapter.items from that copy
 * by substring match. Clearing the query restores the conversations from the copy and empties it.
 * It then replays messages stored since owner.timestamp and re-sorts, so threads that changed
 * during the search are brought up to date. Errors are logged under the fragment's log tag rather
 * than thrown.
 */
package com.torrevex.cashewnut.account;

import android.os.Bundle;
import android.support.v7.widget.SearchView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.activities.list.ConversationItem;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class SearchQueryListener implements SearchView.OnQueryTextListener {
    final ChatsFragment owner;

    SearchQueryListener(ChatsFragment fragment) {
        this.owner = fragment;
    }

    public final boolean onQueryTextChange(String query) {
        try {
            if(query.length() > 0) {
                // The copy is taken only once per search, so each keystroke filters the full list
                // rather than the previous result.
                if(this.owner.listItems.size() == 0) {
                    this.owner.listItems.addAll(this.owner.conversations);
                }

                ChatsFragment.ConversationAdapter adapter = this.owner.adapter;
                ArrayList<ConversationItem> listItems = this.owner.listItems;
                if(listItems != null) {
                    try {
                        String lowerQuery = query.toLowerCase(Locale.getDefault());
                        if(lowerQuery.trim().length() > 0 && lowerQuery != null) {
                            adapter.items.clear();
                            adapter.notifyDataSetChanged();
                            Iterator<ConversationItem> iterator = listItems.iterator();

                            while(iterator.hasNext()) {
                                ConversationItem item = iterator.next();
                                MessageHeader threadInfo = item.threadInfo;
                                // Builds one lowercase search text per item from the preview, the
                                // contact's id and name, and either the first thread member's name
                                // and id or the group name. For example, the query "Ann" becomes
                                // "ann" and matches a contact named "Anna".
                                StringBuffer stringBuffer = new StringBuffer();
                                stringBuffer.append(threadInfo.preview);
                                stringBuffer.append(" " + item.contact.cashewId);
                                stringBuffer.append(" " + item.contact.name);
                                if(!ChatsFragment.ConversationAdapter.isGroupId(threadInfo.recipientList)) {
                                    stringBuffer.append(" " + item.threadList.get(0).name);
                                    stringBuffer.append(" " + item.threadList.get(0).cashewId);
                                } else {
                                    stringBuffer.append(" " + item.groupInfo.name);
                                }

                                String searchText = stringBuffer.toString().toLowerCase(Locale.getDefault());
                                // This is a plain substring test, so a match inside the message
                                // preview also counts.
                                if(searchText.contains(lowerQuery)) {
                                    adapter.items.add(item);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // A whitespace-only query shows every copied item without filtering.
                            adapter.items.clear();
                            adapter.items.addAll(listItems);
                        }

                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.log(ChatsFragment.LOG_TAG + e.getMessage());
                    }
                }

                this.owner.adapter.notifyDataSetChanged();
            } else {
                // A non-empty copy means a search has just ended; an empty one means the query was
                // already empty.
                if(this.owner.listItems.size() > 0) {
                    this.owner.conversations.clear();
                    this.owner.conversations.addAll(this.owner.listItems);
                    this.owner.adapter.notifyDataSetChanged();
                    this.owner.listItems.clear();

                    try {
                        // Replays every message stored since the recorded timestamp, so threads
                        // that changed while the list was filtered get updated.
                        List<MessageHeader> list = CallStore.getInstance().getMessagesSince(this.owner.timestamp);
                        if(list != null && list.size() > 0) {
                            int index = 0;

                            while(list.size() > index) {

                                MessageHeader messageInfo = list.get(index);
                                // A message is applied as is when the current user sent it or its
                                // scheduled time has passed. Otherwise the thread's last message
                                // visible to the current user is applied instead, or nothing if
                                // there is none.
                                if(this.owner.currentUserId.equals(messageInfo.sender) || messageInfo.scheduledTime <= System.currentTimeMillis()
                                        || (messageInfo = CallStore.getInstance().getLastVisibleMessage(messageInfo.threadId, this.owner.currentUserId)) != null) {
                                    this.owner.updateThread(messageInfo);
                                }

                                ++index;
                            }

                            Collections.sort(this.owner.conversations, this.owner.new ThreadDateComparator());
                            this.owner.adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Logger.log(ChatsFragment.LOG_TAG + e.getMessage());
                    }
                } else {
                    // With nothing to restore, records the current time as the starting point for
                    // the next replay.
                    this.owner.timestamp = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            Logger.log(ChatsFragment.LOG_TAG + e.getMessage());
        }

        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    /**
     * Only records an analytics select_content event, because filtering already happened as the
     * text changed. Returning false lets the SearchView handle the submit itself.
     */
    public final boolean onQueryTextSubmit(String query) {
        System.out.println("search query submit");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "Search_conversation_id");
        bundle.putString("item_name", "Search in COnversation Chat");
        bundle.putString("content_type", "button");
        CashewnutActivity.analytics.logEvent("select_content", bundle);
        return false;
    }
}

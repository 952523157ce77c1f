/*
 * Applies one change to a ChatsFragment's chat list: a new or updated message header, fresh group
 * details, or a deleted message. Nothing happens unless owner.updateSearchState(type) returns
 * false. For a change that is not a delete, the conversations are re-sorted with
 * ThreadDateComparator and the adapter is refreshed. For a delete, the thread is rebuilt from its
 * latest remaining message, or marked deleted if none is left. Any exception is logged under the
 * fragment's log tag.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.activities.list.ConversationItem;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.util.Logger;

import java.util.Collections;

final class ConversationUpdateRunnable implements Runnable {
   final ChatsFragment owner;
   final int type;
   final Object payload;

   ConversationUpdateRunnable(ChatsFragment fragment, int type, Object payload) {
      this.owner = fragment;
      this.type = type;
      this.payload = payload;
   }

   public final void run() {
      if(!this.owner.updateSearchState(this.type)) {
         try {
            if(this.type != FullMessage.DELETED) {
               if(this.payload instanceof MessageHeader) {
                  MessageHeader message = (MessageHeader)this.payload;
                  // skip updates older than the one already known for this thread
                  if(this.owner.threadTimestamps.containsKey(message.threadId) && this.owner.threadTimestamps.get(message.threadId) > message.timestamp) {
                     // An equal timestamp is not skipped. For example, a stored 2000 against an
                     // incoming 1500 returns here, before the sort and adapter refresh below.
                     return;
                  }

                  this.owner.updateThread(message);
               } else if(this.payload instanceof GroupInfo) {
                  GroupInfo group = (GroupInfo)this.payload;
                  if(this.owner.isUserInGroup(group.groupId)) {
                     int index = this.owner.indexOfThread(group.groupId);
                     if(index >= 0) {
                        // Only replaces the group details on an existing item; a group with no
                        // thread in the list is ignored.
                        this.owner.conversations.get(index).groupInfo = group;
                     }
                  }
               }

               // Runs for any payload that is not a delete, including payloads that match neither
               // branch above.
               Collections.sort(this.owner.conversations, this.owner.new ThreadDateComparator());
               this.owner.adapter.notifyDataSetChanged();
            } else if(this.type == FullMessage.DELETED && this.payload instanceof MessageHeader) {
               MessageHeader message = (MessageHeader)this.payload;
               if(this.owner.threadTimestamps.containsKey(message.threadId)) {
                  // Only threads the fragment already tracks are touched. The newest message still
                  // stored decides what the thread shows now.
                  MessageHeader latest = CallStore.getInstance().getLastMessage(message.threadId);
                  if(latest != null) {
                     this.owner.updateThread(latest);
                  } else {
                     int index = this.owner.indexOfThread(message.threadId);
                     if(index >= 0) {
                        // Drops the tracked timestamp so that a later message for this thread is
                        // not compared against the deleted one.
                        this.owner.threadTimestamps.remove(message.threadId);
                        // With no messages left, the item at the thread's index is updated with a
                        // null header and the DELETED type.
                        this.owner.addConversationItem(null, index, FullMessage.DELETED);
                     }
                  }

               }
            }
         } catch (Exception e) {
            Logger.log(ChatsFragment.LOG_TAG + e.getMessage());
         }
      }

   }
}

/*
 * Runs when the delete dialog is confirmed. It logs an analytics select_content event, then
 * removes the conversation at the stored position through the owner. For a group thread it also
 * deletes the matching row from the local groups table.
 */
package com.torrevex.cashewnut.account;

import android.content.DialogInterface;
import android.os.Bundle;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.data.store.GroupDao;

final class DeleteConversationListener implements DialogInterface.OnClickListener {
   final ChatsFragment owner;
   final int position;
   final String groupId;

   DeleteConversationListener(ChatsFragment fragment, int position, String groupId) {
      this.owner = fragment;
      this.position = position;
      this.groupId = groupId;
   }

   public final void onClick(DialogInterface dialog, int which) {
      Bundle bundle = new Bundle();
      bundle.putString("item_id", "delete_conversation_id");
      bundle.putString("item_name", "Delete in COnversation Chat");
      bundle.putString("content_type", "contextMenu");
      CashewnutActivity.analytics.logEvent("select_content", bundle);
      this.owner.deleteConversation(this.position);
      if(this.groupId != null && !this.groupId.trim().equals("")) {
         GroupDao groupDao = GroupDao.getInstance();
         String groupId = this.groupId;
         // Matches on server_group_id through a bound argument. A null or blank group id skips
         // this step entirely.
         groupDao.database.delete("groups", "server_group_id = ?", new String[] {groupId});
      }

   }
}

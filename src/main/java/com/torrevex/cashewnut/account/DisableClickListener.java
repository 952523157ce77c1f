/*
 * Reacts to a choice in the tips options list. When the picked entry's text equals the disable
 * string, it hides the tips layout and stores the tips status as off.
 */
package com.torrevex.cashewnut.account;

import android.content.DialogInterface;
import android.view.View;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

final class DisableClickListener implements DialogInterface.OnClickListener {
   final ChatsFragment owner;
   final CharSequence[] items;

   DisableClickListener(ChatsFragment fragment, CharSequence[] sequences) {
      this.owner = fragment;
      this.items = sequences;
   }

   public final void onClick(DialogInterface dialog, int which) {
      // which indexes the items array shown in the dialog; choosing any other entry has no effect.
      if(this.items[which].equals(this.owner.getString(R.string.disable))) {

         try {
            this.owner.tipsLayout.setVisibility(View.GONE);
            CashewnutActivity.setTipsStatus(false);
         } catch (Exception e) {
            Logger.log(ChatsFragment.LOG_TAG + e.getMessage());
         }
      }

   }
}

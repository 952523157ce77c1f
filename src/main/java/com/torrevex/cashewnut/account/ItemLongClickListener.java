/*
 * Opens the owner's options for the long-pressed contact position. Returning true marks the long
 * press as consumed, so no ordinary click follows it.
 */
package com.torrevex.cashewnut.account;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
   final ContactsFragment owner;

   ItemLongClickListener(ContactsFragment fragment) {
      this.owner = fragment;
   }

   public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
      this.owner.showItemOptions(position);
      return true;
   }
}

/*
 * Tells the contacts adapter that its data changed, wrapped as a Runnable so it can be posted.
 */
package com.torrevex.cashewnut.account;

final class NotifyAdapterRunnable implements Runnable {
   final ContactsFragment owner;

   NotifyAdapterRunnable(ContactsFragment fragment) {
      this.owner = fragment;
   }

   public final void run() {
      this.owner.adapter.notifyDataSetChanged();
   }
}

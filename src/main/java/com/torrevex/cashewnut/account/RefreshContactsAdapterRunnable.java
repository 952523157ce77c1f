/*
 * Refreshes the contacts adapter when run; like any adapter update, it must run on the UI thread.
 */
package com.torrevex.cashewnut.account;

final class RefreshContactsAdapterRunnable implements Runnable {
   final ContactsFragment owner;

   RefreshContactsAdapterRunnable(ContactsFragment fragment) {
      this.owner = fragment;
   }

   public final void run() {
      this.owner.adapter.notifyDataSetChanged();
   }
}

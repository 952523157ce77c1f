package com.torrevex.cashewnut.account;

/**
 * Runnable that only tells the contacts adapter its data changed.
 */
final class RefreshAdapterRunnable2 implements Runnable {
   final ContactsFragment owner;

   RefreshAdapterRunnable2(ContactsFragment fragment) {
      this.owner = fragment;
   }

   public final void run() {
      this.owner.adapter.notifyDataSetChanged();
   }
}

package com.torrevex.cashewnut.account;

import android.content.DialogInterface;

/**
 * Dialog button handler that takes no action.
 */
final class NoOpClickListener2 implements DialogInterface.OnClickListener {
   final ContactsFragment owner;

   NoOpClickListener2(ContactsFragment fragment) {
      this.owner = fragment;
   }

   public final void onClick(DialogInterface dialog, int which) {
   }
}

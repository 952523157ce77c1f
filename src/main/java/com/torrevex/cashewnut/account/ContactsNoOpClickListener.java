/*
 * Dialog button listener with an empty onClick; the dialog still closes, because AlertDialog
 * buttons dismiss it by default.
 */
package com.torrevex.cashewnut.account;

import android.content.DialogInterface;

/**
 * Dialog button handler that takes no action.
 */
final class ContactsNoOpClickListener implements DialogInterface.OnClickListener {
   final ContactsFragment owner;

   ContactsNoOpClickListener(ContactsFragment fragment) {
      this.owner = fragment;
   }

   public final void onClick(DialogInterface dialog, int which) {
   }
}

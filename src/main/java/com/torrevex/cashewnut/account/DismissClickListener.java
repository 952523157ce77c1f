/*
 * Closes the dialog it was built with when the attached view is clicked, and does nothing else.
 */
package com.torrevex.cashewnut.account;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
   final ContactsFragment owner;
   final Dialog dialog;

   DismissClickListener(ContactsFragment fragment, Dialog d) {
      this.owner = fragment;
      this.dialog = d;
   }

   public final void onClick(View view) {
      this.dialog.dismiss();
   }
}

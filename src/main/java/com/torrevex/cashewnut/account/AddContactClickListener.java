/*
 * Handles the confirm button of the add-contact dialog. It checks the trimmed id that was entered,
 * then starts the owner's AddContactTask with the owner's auth user, auth token and that id. An
 * invalid id shows a toast and leaves the dialog open so the user can correct it. Every other
 * outcome closes the dialog, including no network and a duplicate id.
 */
package com.torrevex.cashewnut.account;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class AddContactClickListener implements View.OnClickListener {
   final ContactsFragment owner;
   final EditText editText;
   final Dialog dialog;

   AddContactClickListener(ContactsFragment fragment, EditText text, Dialog d) {
      this.owner = fragment;
      this.editText = text;
      this.dialog = d;
   }

   public final void onClick(View view) {
      // The text is trimmed on every read, so " abc " is both checked and sent as "abc".
      if(!ContactsFragment.isValidId(this.editText.getText().toString().trim())) {
         CashewnutApplication.showCenterToast(this.owner.getActivity(), this.owner.getString(R.string.valid_cashewnut_id));
      } else {
         if(CashewnutApplication.checkNetworkConnected()) {
            // Rejects an id the owner already lists, and also the user's own id, which is compared
            // without regard to case.
            if(!this.owner.isAlreadyAdded(this.editText.getText().toString().trim()) && !this.owner.ownCashewnutId.equalsIgnoreCase(this.editText.getText().toString().trim())) {
               this.owner.new AddContactTask().execute(new String[] {this.owner.authUser, this.owner.authToken, this.editText.getText().toString().trim()});
            } else {
               CashewnutApplication.showCenterToast(this.owner.getActivity(), this.owner.getString(R.string.already_added_contact));
            }
         } else {
            CashewnutApplication.showCenterToast(this.owner.getActivity(), this.owner.getString(R.string.no_interner_connection));
         }

         this.dialog.dismiss();
      }

   }
}

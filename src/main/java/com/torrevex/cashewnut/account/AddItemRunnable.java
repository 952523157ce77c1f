/*
 * Appends one contact to the owner's contacts list and then refreshes the adapter, packaged as a
 * Runnable so both steps run together.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.Contact;

final class AddItemRunnable implements Runnable {
   final ContactsFragment owner;
   final Contact item;

   AddItemRunnable(ContactsFragment fragment, Contact contact) {
      this.owner = fragment;
      this.item = contact;
   }

   public final void run() {
      this.owner.contacts.add(this.item);
      this.owner.adapter.notifyDataSetChanged();
   }
}

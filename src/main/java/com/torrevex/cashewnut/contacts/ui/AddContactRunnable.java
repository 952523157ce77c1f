package com.torrevex.cashewnut.contacts.ui;

import com.torrevex.cashewnut.contacts.model.ContactItem;

/**
 * Adds one device e-mail contact on the UI thread and refreshes the list.
 */
class AddContactRunnable implements Runnable {
    final InviteEmailFragment fragment;
    final ContactItem contact;

    AddContactRunnable(InviteEmailFragment i, ContactItem item) {
    	fragment = i;
    	contact = item;
    }

    @Override
    public final void run()
    {
        fragment.contacts.add(contact);
        fragment.contactAdapter.notifyDataSetChanged();
    }
}

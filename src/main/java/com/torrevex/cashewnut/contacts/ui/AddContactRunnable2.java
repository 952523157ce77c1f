package com.torrevex.cashewnut.contacts.ui;

import com.torrevex.cashewnut.contacts.model.ContactItem;

/**
 * Adds one provider contact on the UI thread and refreshes the list.
 */
final class AddContactRunnable2 implements Runnable {
    final InviteContactsFragment2 fragment;
    final ContactItem contact;
    
    AddContactRunnable2(InviteContactsFragment2 i, ContactItem item) {
    	fragment = i;
    	contact=item;
    }

    @Override
    public final void run()
    {
        fragment.contacts.add(contact);
        fragment.adapter.notifyDataSetChanged();
    }
}

package com.torrevex.cashewnut.contacts.ui;

import com.torrevex.cashewnut.contacts.model.ContactItem;

/**
 * Adds one contact built from the cached reply on the UI thread and redraws the list.
 */
final class AddCachedContactRunnable implements Runnable {
    final InvitePhoneFragment fragment;
    final ContactItem contact;
    AddCachedContactRunnable(InvitePhoneFragment i, ContactItem item) {
    	fragment = i;
    	contact = item;
    }

    @Override
    public final void run()
    {
        fragment.contacts.add(contact);
        fragment.adapter.notifyDataSetChanged();
    }

    
}

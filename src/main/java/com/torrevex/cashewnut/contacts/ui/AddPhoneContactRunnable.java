package com.torrevex.cashewnut.contacts.ui;

import com.torrevex.cashewnut.contacts.model.ContactItem;

/**
 * Adds one provider contact on the UI thread and refreshes the list.
 */
final class AddPhoneContactRunnable implements Runnable {
    final InvitePhoneFragment fragment;
    final ContactItem contact;
    
    AddPhoneContactRunnable(InvitePhoneFragment i, ContactItem item) {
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

package com.torrevex.cashewnut.contacts.ui;

import com.torrevex.cashewnut.contacts.model.ContactItem;

/**
 * Adds one e-mail contact left after the server's reply on the UI thread and refreshes the list.
 */
final class AddSuggestionRunnable implements Runnable {
    final InviteEmailFragment fragment;
    final ContactItem contact;

    AddSuggestionRunnable(InviteEmailFragment i, ContactItem item) {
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

package com.torrevex.cashewnut.contacts.ui;

import com.torrevex.cashewnut.contacts.model.ContactItem;

/**
 * Adds one e-mail contact left after the server's reply on the UI thread and refreshes the list.
 */
final class AddSuggestionRunnable extends AddContactRunnable {

    AddSuggestionRunnable(InviteEmailFragment i, ContactItem item) {
    	super(i, item);
    }
}

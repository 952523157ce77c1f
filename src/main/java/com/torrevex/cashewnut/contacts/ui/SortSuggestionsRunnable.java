package com.torrevex.cashewnut.contacts.ui;

/**
 * Sorts the e-mail contacts by name on the UI thread after the adds, then refreshes.
 */
final class SortSuggestionsRunnable extends SortContactsRunnable {

    SortSuggestionsRunnable(InviteEmailFragment inviteEmailFragment) {
    	super(inviteEmailFragment);
    }
}

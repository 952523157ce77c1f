package com.torrevex.cashewnut.contacts.ui;

import java.util.Collections;

/**
 * Sorts the e-mail contacts by name on the UI thread after the adds, then refreshes.
 */
class SortContactsRunnable implements Runnable {
    final InviteEmailFragment fragment;

    SortContactsRunnable(InviteEmailFragment inviteEmailFragment) {
    	fragment = inviteEmailFragment;
    }

    @Override
    public final void run()
    {
        Collections.sort(fragment.contacts, new EmailNameComparator());
        fragment.contactAdapter.notifyDataSetChanged();
    }
}

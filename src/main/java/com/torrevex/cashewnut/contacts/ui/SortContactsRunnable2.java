package com.torrevex.cashewnut.contacts.ui;

import java.util.Collections;

/**
 * Sorts contacts by name on the UI thread after the adds, then refreshes.
 */
final class SortContactsRunnable2 implements Runnable {
    final InviteContactsFragment2 fragment;
    
    SortContactsRunnable2(InviteContactsFragment2 inviteContactsFragment) {
    	fragment = inviteContactsFragment;
    }
    

    @Override
    public final void run()
    {
        Collections.sort(fragment.contacts, new ContactNameComparator2(this));
        fragment.adapter.notifyDataSetChanged();
    }
}

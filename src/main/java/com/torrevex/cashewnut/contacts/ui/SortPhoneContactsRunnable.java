package com.torrevex.cashewnut.contacts.ui;

import java.util.Collections;

/**
 * Sorts contacts by name on the UI thread after the adds, then refreshes.
 */
final class SortPhoneContactsRunnable implements Runnable {
    final InvitePhoneFragment fragment;
    
    SortPhoneContactsRunnable(InvitePhoneFragment inviteContactsFragment) {
    	fragment = inviteContactsFragment;
    }
    

    @Override
    public final void run()
    {
        Collections.sort(fragment.contacts, new PhoneContactNameComparator(this));
        fragment.adapter.notifyDataSetChanged();
    }
}

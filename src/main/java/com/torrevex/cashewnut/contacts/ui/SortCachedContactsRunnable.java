package com.torrevex.cashewnut.contacts.ui;

import java.util.Collections;

/**
 * Sorts contacts by name once loadCachedContacts has queued its adds, then redraws the list.
 */
final class SortCachedContactsRunnable implements Runnable {
    final InvitePhoneFragment fragment;
    
    SortCachedContactsRunnable(InvitePhoneFragment inviteContactsFragment) {
    	fragment = inviteContactsFragment;
    }

    @Override
    public final void run()
    {
        Collections.sort(fragment.contacts, new CachedContactNameComparator(this));
        fragment.adapter.notifyDataSetChanged();
    }
}

package com.torrevex.cashewnut.contacts.ui;

import com.torrevex.cashewnut.contacts.model.ContactItem;

import java.util.Comparator;

/**
 * Plain String.compareTo on names, so ordering is case-sensitive ("Zoe" before "adam"), and a null
 * name throws.
 */
final class CachedContactNameComparator implements Comparator {
	final SortCachedContactsRunnable outer;
    
    CachedContactNameComparator(SortCachedContactsRunnable sortCachedContactsRunnable) {
    	outer = sortCachedContactsRunnable;
        
    }

    @Override
    public final int compare(Object lhs, Object rhs)
    {
        ContactItem param1 = (ContactItem)lhs;
        ContactItem param2 = (ContactItem)rhs;
        return param1.name.compareTo(param2.name);
    }
}

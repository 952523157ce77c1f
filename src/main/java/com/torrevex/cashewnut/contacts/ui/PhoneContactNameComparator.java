package com.torrevex.cashewnut.contacts.ui;

import com.torrevex.cashewnut.contacts.model.ContactItem;

import java.util.Comparator;

/**
 * Case-sensitive String.compareTo on names, so "Zoe" sorts before "adam"; a null name throws.
 */
final class PhoneContactNameComparator implements Comparator {
	final SortPhoneContactsRunnable outer;
    
    PhoneContactNameComparator(SortPhoneContactsRunnable sortPhoneContactsRunnable) {
    	outer = sortPhoneContactsRunnable;
    }
    

    @Override
    public final int compare(Object lhs, Object rhs)
    {
        ContactItem param1 = (ContactItem)lhs;
        ContactItem param2 = (ContactItem)rhs;
        return param1.name.compareTo(param2.name);
    }
}

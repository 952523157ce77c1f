/*
 * Orders contacts by name with String.compareTo, which is case-sensitive, so "Zoe" sorts before
 * "adam". A non-Contact argument throws ClassCastException.
 */
package com.torrevex.cashewnut.activities;

import java.util.Comparator;

import com.torrevex.cashewnut.model.Contact;

final class NameComparator implements Comparator {
    final ContactsFragment.FetchProfileTask owner;

    NameComparator(ContactsFragment.FetchProfileTask owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        Contact c1 = (Contact) lhs;
        Contact c2 = (Contact) rhs;
        return c1.name.compareTo(c2.name);
    }
}

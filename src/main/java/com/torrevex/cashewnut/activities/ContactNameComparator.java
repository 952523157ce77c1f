/*
 * Orders Contact objects by name with String.compareTo, which is case-sensitive: "Zoe" sorts
 * before "adam". The raw Comparator casts, so callers must pass only Contacts.
 */
package com.torrevex.cashewnut.activities;

import java.util.Comparator;

import com.torrevex.cashewnut.model.Contact;

final class ContactNameComparator implements Comparator {
    final GroupCreateActivity activity;

    ContactNameComparator(GroupCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        Contact c1 = (Contact) lhs;
        Contact c2 = (Contact) rhs;
        return c1.name.compareTo(c2.name);
    }
}

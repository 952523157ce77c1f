/*
 * Compares two Contact objects by cashewId, ignoring case. It returns 0 for a match and 1
 * otherwise, whatever the argument order; a null cashewId in the first argument throws.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.model.Contact;

import java.util.Comparator;

final class SameUserComparator implements Comparator {
    final GroupProfileActivity activity;

    SameUserComparator(GroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int compare(Object first, Object second) {
        Contact contact1 = (Contact) first;
        Contact contact2 = (Contact) second;
        return contact1.cashewId.equalsIgnoreCase(contact2.cashewId) ? 0 : 1;
    }
}

package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.Contact;

import java.util.Comparator;

final class LowercaseNameComparator implements Comparator {
    final ContactsFragment owner;

    LowercaseNameComparator(ContactsFragment fragment) {
        this.owner = fragment;
    }

    public final int compare(Object o1, Object o2) {
        int res = 0;
        Contact item1 = (Contact) o1;
        Contact item2 = (Contact) o2;
        // If either contact has a rank above 0 the higher rank comes first, and equal ranks compare
        // equal. Only two unranked contacts are ordered, by lowercased name.
        if ((item1.rank > 0) || (item2.rank > 0)) {
            res = Integer.compare(item2.rank, item1.rank);
        } else {
            res = item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
        }
        return res;
    }
}

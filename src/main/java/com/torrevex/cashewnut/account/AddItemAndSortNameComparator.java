package com.torrevex.cashewnut.account;

import java.util.Comparator;

final class AddItemAndSortNameComparator implements Comparator<Object> {
    final AddItemAndSortTask task;

    AddItemAndSortNameComparator(AddItemAndSortTask additemandsorttask) {
        task = additemandsorttask;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        com.torrevex.cashewnut.model.GroupInfo groupinfo = (com.torrevex.cashewnut.model.GroupInfo) lhs;
        com.torrevex.cashewnut.model.GroupInfo groupinfo1 = (com.torrevex.cashewnut.model.GroupInfo) rhs;
        // Names differing only in case compare as 0, so "Work" and "work" keep their list order
        // after sorting.
        return groupinfo.name.toLowerCase().compareTo(groupinfo1.name.toLowerCase());
    }
}

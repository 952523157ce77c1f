package com.torrevex.cashewnut.account;

import java.util.Comparator;

final class ItemSorterNameComparator implements Comparator<Object> {
    final ItemSorter sorter;

    ItemSorterNameComparator(ItemSorter itemsorter) {
        sorter = itemsorter;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        // Case is folded first, so "alpha" sorts before "Beta"; plain compareTo would put "Beta"
        // first.
        com.torrevex.cashewnut.model.GroupInfo groupinfo = (com.torrevex.cashewnut.model.GroupInfo) lhs;
        com.torrevex.cashewnut.model.GroupInfo groupinfo1 = (com.torrevex.cashewnut.model.GroupInfo) rhs;
        return groupinfo.name.toLowerCase().compareTo(groupinfo1.name.toLowerCase());
    }
}

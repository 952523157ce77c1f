package com.torrevex.cashewnut.account;

import java.util.Comparator;

final class SortItemsNameComparator implements Comparator<Object> {
    final SortItemsTask task;

    SortItemsNameComparator(SortItemsTask sortitemstask) {
        task = sortitemstask;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        com.torrevex.cashewnut.model.GroupInfo groupinfo = (com.torrevex.cashewnut.model.GroupInfo) lhs;
        com.torrevex.cashewnut.model.GroupInfo groupinfo1 = (com.torrevex.cashewnut.model.GroupInfo) rhs;
        // Lowercasing follows the default locale, so names with locale-sensitive letters may order
        // differently across device languages.
        return groupinfo.name.toLowerCase().compareTo(groupinfo1.name.toLowerCase());
    }
}

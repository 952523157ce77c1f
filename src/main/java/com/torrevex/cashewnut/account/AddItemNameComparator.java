package com.torrevex.cashewnut.account;

import java.util.Comparator;

final class AddItemNameComparator implements Comparator<Object> {
    final AddItemTask task;

    AddItemNameComparator(AddItemTask additemtask) {
        task = additemtask;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        // A GroupInfo with a null name makes toLowerCase throw NullPointerException, which aborts
        // the whole sort.
        com.torrevex.cashewnut.model.GroupInfo groupinfo = (com.torrevex.cashewnut.model.GroupInfo) lhs;
        com.torrevex.cashewnut.model.GroupInfo groupinfo1 = (com.torrevex.cashewnut.model.GroupInfo) rhs;
        return groupinfo.name.toLowerCase().compareTo(groupinfo1.name.toLowerCase());
    }
}

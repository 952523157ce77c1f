package com.torrevex.cashewnut.account;

import java.util.Comparator;

final class RemoveItemNameComparator implements Comparator<Object> {
    final RemoveItemTask task;

    RemoveItemNameComparator(RemoveItemTask removeitemtask) {
        task = removeitemtask;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        // The unchecked casts throw ClassCastException during the sort if any element is not a
        // GroupInfo.
        com.torrevex.cashewnut.model.GroupInfo groupinfo = (com.torrevex.cashewnut.model.GroupInfo) lhs;
        com.torrevex.cashewnut.model.GroupInfo groupinfo1 = (com.torrevex.cashewnut.model.GroupInfo) rhs;
        return groupinfo.name.toLowerCase().compareTo(groupinfo1.name.toLowerCase());
    }
}

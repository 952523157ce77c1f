package com.torrevex.cashewnut.account;

import java.util.Comparator;

final class RemoveKeyedItemNameComparator implements Comparator<Object> {
    final RemoveKeyedItemTask task;

    RemoveKeyedItemNameComparator(RemoveKeyedItemTask removekeyeditemtask) {
        task = removekeyeditemtask;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        com.torrevex.cashewnut.model.GroupInfo groupinfo = (com.torrevex.cashewnut.model.GroupInfo) lhs;
        com.torrevex.cashewnut.model.GroupInfo groupinfo1 = (com.torrevex.cashewnut.model.GroupInfo) rhs;
        // Only the sign matters to Collections.sort; "ab" against "b" gives -1, the difference of
        // the first differing chars.
        return groupinfo.name.toLowerCase().compareTo(groupinfo1.name.toLowerCase());
    }
}

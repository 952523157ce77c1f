/*
 * Orders GroupInfo entries by lowercased name, for SortItemsTask's in-place re-sort of the item
 * list.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.GroupInfo;

import java.util.Comparator;

final class SortItemsNameComparator implements Comparator<Object> {
    final SortItemsTask task;

    SortItemsNameComparator(SortItemsTask task) {
        this.task = task;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        GroupInfo left = (GroupInfo) lhs;
        GroupInfo right = (GroupInfo) rhs;
        // Passing a non-GroupInfo or an entry with a null name throws instead of ordering it.
        return left.name.toLowerCase().compareTo(right.name.toLowerCase());
    }
}

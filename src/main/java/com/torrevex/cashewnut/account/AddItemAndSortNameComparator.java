/*
 * Orders GroupInfo entries by their name, ignoring case, for the sort that AddItemAndSortTask runs
 * after it adds an item.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.GroupInfo;

import java.util.Comparator;

final class AddItemAndSortNameComparator implements Comparator<Object> {
    final AddItemAndSortTask task;

    AddItemAndSortNameComparator(AddItemAndSortTask task) {
        this.task = task;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        GroupInfo left = (GroupInfo) lhs;
        GroupInfo right = (GroupInfo) rhs;
        // Both names are lowercased first, so "beta" sorts before "Gamma"; a null name or a
        // non-GroupInfo argument throws.
        return left.name.toLowerCase().compareTo(right.name.toLowerCase());
    }
}

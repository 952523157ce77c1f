/*
 * Compares GroupInfo entries by lowercased name, for case-insensitive alphabetical ordering in
 * ItemSorter.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.GroupInfo;

import java.util.Comparator;

final class ItemSorterNameComparator implements Comparator<Object> {
    final ItemSorter sorter;

    ItemSorterNameComparator(ItemSorter sorter) {
        this.sorter = sorter;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        GroupInfo left = (GroupInfo) lhs;
        GroupInfo right = (GroupInfo) rhs;
        // Either argument must be a GroupInfo with a non-null name, or this throws.
        return left.name.toLowerCase().compareTo(right.name.toLowerCase());
    }
}

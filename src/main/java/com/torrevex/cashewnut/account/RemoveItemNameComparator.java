/*
 * Gives RemoveItemTask the case-insensitive name order it uses to re-sort the list after a
 * removal.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.GroupInfo;

import java.util.Comparator;

final class RemoveItemNameComparator implements Comparator<Object> {
    final RemoveItemTask task;

    RemoveItemNameComparator(RemoveItemTask task) {
        this.task = task;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        GroupInfo left = (GroupInfo) lhs;
        GroupInfo right = (GroupInfo) rhs;
        // Returns negative, zero or positive as the left lowercased name sorts before, equal to or
        // after the right.
        return left.name.toLowerCase().compareTo(right.name.toLowerCase());
    }
}

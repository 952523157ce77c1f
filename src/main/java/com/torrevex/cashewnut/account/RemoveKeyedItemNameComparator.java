/*
 * Sorts GroupInfo entries alphabetically without regard to case, for RemoveKeyedItemTask's re-sort
 * after a removal.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.GroupInfo;

import java.util.Comparator;

final class RemoveKeyedItemNameComparator implements Comparator<Object> {
    final RemoveKeyedItemTask task;

    RemoveKeyedItemNameComparator(RemoveKeyedItemTask task) {
        this.task = task;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        GroupInfo left = (GroupInfo) lhs;
        GroupInfo right = (GroupInfo) rhs;
        // Lowercasing both sides means "Zed" and "zed" compare equal, and a missing name throws.
        return left.name.toLowerCase().compareTo(right.name.toLowerCase());
    }
}

/*
 * Orders GroupInfo entries by their lowercased name for AddItemTask's re-sort of the controller's
 * list.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.GroupInfo;

import java.util.Comparator;

final class AddItemNameComparator implements Comparator<Object> {
    final AddItemTask task;

    AddItemNameComparator(AddItemTask task) {
        this.task = task;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        GroupInfo left = (GroupInfo) lhs;
        GroupInfo right = (GroupInfo) rhs;
        // Lowercasing uses the default locale, so ties like "Alpha" and "alpha" compare equal and
        // keep their order.
        return left.name.toLowerCase().compareTo(right.name.toLowerCase());
    }
}

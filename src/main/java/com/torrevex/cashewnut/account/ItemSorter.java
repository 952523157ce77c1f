/*
 * Runnable that reorders the caller's own list in place through Collections.sort with
 * ItemSorterNameComparator; no copy is made.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.GroupInfo;

import java.util.Collections;
import java.util.List;

/**
 * Sorts groups by name, ignoring case.
 */
final class ItemSorter implements Runnable {
    final List<GroupInfo> items;

    ItemSorter(List<GroupInfo> items) {
        this.items = items;
    }

    @Override
    public final void run() {
        Collections.sort(items, new ItemSorterNameComparator(this));
    }
}

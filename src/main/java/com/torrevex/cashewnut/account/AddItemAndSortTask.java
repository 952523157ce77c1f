/*
 * Appends one GroupInfo to the controller's shared item list, then re-sorts the whole list by
 * case-insensitive name, and only then tells the adapter to redraw.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.GroupInfo;

final class AddItemAndSortTask implements Runnable {
    final ItemListController controller;

    final GroupInfo item;

    AddItemAndSortTask(ItemListController controller, GroupInfo item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public final void run() {
        controller.items.add(item);
        java.util.Collections.sort(controller.items, new AddItemAndSortNameComparator(this));
        // The notify comes after the sort so the view shows the final order, not the order right
        // after the append.
        controller.adapter.notifyDataSetChanged();
    }
}

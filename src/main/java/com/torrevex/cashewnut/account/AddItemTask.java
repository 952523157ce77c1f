/*
 * Adds one GroupInfo to the controller's item list, sorts the list by lowercased name, and then
 * notifies the adapter so the view reflects the new entry.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.model.GroupInfo;

final class AddItemTask implements Runnable {
    final ItemListController controller;

    final GroupInfo item;

    AddItemTask(ItemListController controller, GroupInfo item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public final void run() {
        controller.items.add(item);
        java.util.Collections.sort(controller.items, new AddItemNameComparator(this));
        // Notifying last means the adapter never sees the unsorted list.
        controller.adapter.notifyDataSetChanged();
    }
}

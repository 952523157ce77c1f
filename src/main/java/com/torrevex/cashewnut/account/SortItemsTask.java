/*
 * Re-sorts the controller's shared item list in place by case-insensitive name, then notifies the
 * adapter, without adding or removing entries.
 */
package com.torrevex.cashewnut.account;

final class SortItemsTask implements Runnable {
    final ItemListController controller;

    SortItemsTask(ItemListController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        java.util.Collections.sort(controller.items, new SortItemsNameComparator(this));
        controller.adapter.notifyDataSetChanged();
    }
}

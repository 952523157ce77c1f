/*
 * Removes the item at a given position from the controller's list, re-sorts what remains by
 * lowercased name, and refreshes the adapter.
 */
package com.torrevex.cashewnut.account;

final class RemoveItemTask implements Runnable {
    final ItemListController controller;

    final int index;

    RemoveItemTask(ItemListController controller, int index) {
        this.controller = controller;
        this.index = index;
    }

    @Override
    public final void run() {
        // A negative index makes the task do nothing; an index at or past the list size still
        // throws IndexOutOfBoundsException.
        if (index >= 0) {
            controller.items.remove(index);
            java.util.Collections.sort(controller.items, new RemoveItemNameComparator(this));
            controller.adapter.notifyDataSetChanged();
        }
    }
}

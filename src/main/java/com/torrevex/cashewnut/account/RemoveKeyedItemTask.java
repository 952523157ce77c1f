/*
 * Removes one entry twice: from the controller's keyed collection by key, and from its item list
 * by position. It then re-sorts the list and refreshes the adapter. Any exception is logged
 * instead of propagating.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.util.Logger;

final class RemoveKeyedItemTask implements Runnable {
    final ItemListController controller;

    final int index;

    final String key;

    RemoveKeyedItemTask(ItemListController controller, int index, String key) {
        this.controller = controller;
        this.index = index;
        this.key = key;
    }

    @Override
    public final void run() {
        try {
            // If index is negative, nothing is removed from either collection, even if key is
            // present.
            if (index >= 0) {
                controller.keyedItems.remove(key);
                controller.items.remove(index);
                java.util.Collections.sort(controller.items, new RemoveKeyedItemNameComparator(this));
                controller.adapter.notifyDataSetChanged();
            }
        } catch (Exception exception) {
            Logger.log((new StringBuilder()).append(ItemListController.LOG_TAG).append(exception.getMessage()).toString());
        }
    }
}

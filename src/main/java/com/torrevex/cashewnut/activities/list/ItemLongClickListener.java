/*
 * Handles a long press on a row: toggles its selection, scrolls the list to it and refreshes the
 * adapter.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final ConversationViewActivity activity;

    ItemLongClickListener(ConversationViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Set so that ItemClickListener ignores the tap that follows this long press.
        activity.longClickHandled = true;
        activity.toggleSelection(position);
        // A negative position is clamped to 0.
        activity.listView.setSelection(position > 0 ? position : 0);
        activity.adapter.notifyDataSetChanged();
        // Returning true consumes the long press.
        return true;
    }
}

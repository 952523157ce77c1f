/*
 * Long-pressing a contact row toggles its selection in the contacts fragment. Returning true
 * consumes the press, so no ordinary item click follows.
 */
package com.torrevex.cashewnut.activities;

import android.view.View;
import android.widget.AdapterView;

final class ListLongClickListener implements AdapterView.OnItemLongClickListener {
    final ContactsFragment owner;

    ListLongClickListener(ContactsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        owner.toggleSelection(position);
        return true;
    }
}

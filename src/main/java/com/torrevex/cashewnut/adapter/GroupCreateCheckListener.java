/*
 * Stores a checkbox change for the contact at the position held in the box's Integer tag. The
 * state goes both on the Contact's selected flag and in the adapter's checkedByCode under its
 * cashewId, then notifyDataSetChanged makes the visible rows rebind.
 */
package com.torrevex.cashewnut.adapter;

import android.widget.CompoundButton;

final class GroupCreateCheckListener implements CompoundButton.OnCheckedChangeListener {
    final GroupCreateAdapter adapter;

    GroupCreateCheckListener(GroupCreateAdapter adapter) {
        this.adapter = adapter;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.getEntity((Integer) buttonView.getTag()).selected = isChecked;
        adapter.checkedByCode.put(adapter.getEntity((Integer) buttonView.getTag()).cashewId, Boolean.valueOf(isChecked));
        adapter.getEntity((Integer) buttonView.getTag()).selected = isChecked;
        adapter.notifyDataSetChanged();
    }
}

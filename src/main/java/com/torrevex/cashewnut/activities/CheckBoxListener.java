/*
 * After a click, copies the checkbox's new checked state into the device at the stored position,
 * then redraws the list.
 */
package com.torrevex.cashewnut.activities;

import android.view.View;
import android.widget.CheckBox;

final class CheckBoxListener implements View.OnClickListener {
    final DeviceList list;
    final CheckBox box;
    /**
     * Fixed when the row is bound, so the adapter must still hold the same device at this index
     * when the click arrives.
     */
    final int position;

    CheckBoxListener(DeviceList list, CheckBox box, int position) {
        this.list = list;
        this.box = box;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        boolean newState = box.isChecked();
        list.adapter.getDevice(position).selected = newState;
        list.adapter.notifyDataSetChanged();
    }
}

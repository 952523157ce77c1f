/*
 * Copies a checkbox's new state into the Contact whose position ContactAdapter stored as the box's
 * Integer tag.
 */
package com.torrevex.cashewnut.adapter;

import android.widget.CompoundButton;

final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
  final ContactAdapter adapter;

  ContactCheckListener(ContactAdapter adapter) {
    this.adapter = adapter;
  }

  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    adapter.getEntity((Integer)buttonView.getTag()).checked = isChecked;
  }
}

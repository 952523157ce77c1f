package com.torrevex.cashewnut.contacts.ui;

import android.view.View;
import android.widget.CheckBox;

/**
 * Records a checkbox tap for one row, keyed by the contact's phone number.
 */
final class InviteCheckListener implements android.view.View.OnClickListener {
    final InviteEmailFragment fragment;
    final CheckBox checkBox;
    final int position;
    
    InviteCheckListener(InviteEmailFragment inviteEmailFragment, CheckBox box, int pos) {
        fragment = inviteEmailFragment;
        checkBox = box;
        position = pos;
    }

    @Override
    public final void onClick(View v) {
        boolean checked = checkBox.isChecked();
        // The choice is kept both in the map and on the item itself.
        fragment.checkedByEmail.put(fragment.contactAdapter.getContact(position).address, Boolean.valueOf(checked));
        fragment.contactAdapter.getContact(position).checked = checked;
        fragment.contactAdapter.notifyDataSetChanged();
    }
}

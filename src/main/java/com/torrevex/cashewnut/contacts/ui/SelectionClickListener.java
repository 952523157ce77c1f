package com.torrevex.cashewnut.contacts.ui;

import android.view.View;
import android.widget.CheckBox;

/**
 * Stores a checkbox tap under the contact's number and on the item; loadCachedContacts restores
 * it from the map after a reload.
 */
final class SelectionClickListener implements android.view.View.OnClickListener {
    final InvitePhoneFragment fragment;
    final CheckBox checkBox;
    final int position;
    
    SelectionClickListener(InvitePhoneFragment inviteContactsFragment, CheckBox box, int pos) {
    	fragment=inviteContactsFragment;
    	checkBox = box;
    	position = pos;
    }

    @Override
    public final void onClick(View view)
    {
        boolean checkStatus = checkBox.isChecked();
        fragment.checkedStates.put(fragment.adapter.getContact(position).number, Boolean.valueOf(checkStatus));
        fragment.adapter.getContact(position).invited = checkStatus;
        fragment.adapter.notifyDataSetChanged();
    }
}

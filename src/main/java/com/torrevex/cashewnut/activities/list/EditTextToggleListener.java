/*
 * Enables the linked text field while the switch is on and disables it while the switch is off.
 */
package com.torrevex.cashewnut.activities.list;

import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.EditText;

final class EditTextToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ConversationViewActivity activity;

    EditTextToggleListener(ConversationViewActivity conversationViewActivity, SwitchCompat toggle,
                           EditText editText) {
        super();
        this.activity = conversationViewActivity;
        this.toggle = toggle;
        this.editText = editText;
    }

    final SwitchCompat toggle;

    final EditText editText;

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The state is read from the stored toggle rather than from isChecked, so the field
        // follows that switch whichever button fires the event.
        if (this.toggle.isChecked()) {
            this.editText.setEnabled(true);
        } else {
            this.editText.setEnabled(false);
        }
    }
}

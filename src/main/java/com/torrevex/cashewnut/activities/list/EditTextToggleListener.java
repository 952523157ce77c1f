package com.torrevex.cashewnut.activities.list;

import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Keeps the text field editable only while the switch is on.
 */
final class EditTextToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ConversationViewActivity activity;

    EditTextToggleListener(ConversationViewActivity conversationViewActivity, SwitchCompat a_tb,
                           EditText a_et) {
        super();
        this.activity = conversationViewActivity;
        this.tb = a_tb;
        this.et = a_et;
    }

    final SwitchCompat tb;

    final EditText et;

    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        // Reads the switch itself rather than the callback argument, so the result matches the
        // switch's current state.
        if (this.tb.isChecked()) {
            this.et.setEnabled(true);
        } else {
            this.et.setEnabled(false);
        }
    }
}

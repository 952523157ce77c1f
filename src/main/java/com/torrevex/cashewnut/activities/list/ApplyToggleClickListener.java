/*
 * Handles a click by passing the current checked state of the activity's feature4Switch to
 * showFeature4Dialog; any exception is logged with the activity's TAG prefix instead of being
 * thrown.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.View;

import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.Logger;

final class ApplyToggleClickListener implements View.OnClickListener {
    final GroupProfileActivity activity;
    final GroupInfo request;

    ApplyToggleClickListener(GroupProfileActivity groupProfileActivity, GroupInfo request) {
        activity = groupProfileActivity;
        this.request = request;
    }

    @Override
    public final void onClick(View view) {
        try {
            // The switch state goes straight through: checked opens the dialog with true,
            // unchecked with false.
            if (activity.feature4Switch.isChecked()) {
                activity.showFeature4Dialog(true);
            } else {
                activity.showFeature4Dialog(false);
            }
        } catch (Exception e) {
            Logger.log(GroupProfileActivity.TAG + e.getMessage());
        }
    }
}

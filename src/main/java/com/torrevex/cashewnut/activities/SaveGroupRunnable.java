/*
 * Sends the edited group through the OutboundManager singleton when run.
 */
package com.torrevex.cashewnut.activities;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.Logger;

final class SaveGroupRunnable implements Runnable {
    final EditGroupNameActivity activity;

    final GroupInfo group;

    SaveGroupRunnable(EditGroupNameActivity activity, GroupInfo group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void run() {
        // Any exception is logged with the EditGroupNameActivity tag and swallowed, so a failed
        // send neither stops the running thread nor reaches the screen.
        try {
            OutboundManager.getInstance().sendGroup(group);
        } catch (Exception e) {
            Logger.log(EditGroupNameActivity.TAG + e.getMessage());
        }
    }
}

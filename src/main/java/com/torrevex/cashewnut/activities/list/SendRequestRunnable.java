/*
 * Completes the given request in place by setting action 0, the activity's username and newGroup,
 * then sends it. The caller's object is changed, and any exception is logged.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.Logger;

final class SendRequestRunnable
        implements Runnable {
    final GroupProfileActivity activity;
    final GroupInfo request;

    SendRequestRunnable(GroupProfileActivity groupProfileActivity, GroupInfo request) {
        activity = groupProfileActivity;
        this.request = request;
    }

    @Override
    public final void run() {
        try {
            // This overwrites whatever action the caller had set.
            request.action = 0;
            request.userName = activity.username;
            request.newGroup = true;
            OutboundManager.getInstance().sendGroup(request);
        } catch (Exception e) {
            Logger.log(GroupProfileActivity.TAG + e.getMessage());
        }
    }
}

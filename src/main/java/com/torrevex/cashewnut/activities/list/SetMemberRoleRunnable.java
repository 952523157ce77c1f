/*
 * Sends a permission change for the activity's group. isAdmin true sends permissions 2 and 4 with
 * action 8; false sends only 2 with action 9. Like the other senders it needs a non-blank groupId
 * and a stored group id of zero or more, and it logs any exception.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.util.Logger;

import org.json.JSONArray;

final class SetMemberRoleRunnable
        implements Runnable {
    final GroupProfileActivity activity;
    final boolean isAdmin;

    SetMemberRoleRunnable(GroupProfileActivity groupProfileActivity, boolean isAdmin) {
        activity = groupProfileActivity;
        this.isAdmin = isAdmin;
    }

    @Override
    public final void run() {
        try {
            if ((activity.groupId != null) && (!activity.groupId.trim().equalsIgnoreCase(""))) {
                GroupInfo group = GroupDao.getInstance().getGroup(activity.groupId, true);
                if (group.id >= 0) {
                    // A null permissions field on the stored group makes this throw, and the catch
                    // then skips the send.
                    group.permissions.toString();
                    GroupInfo request = new GroupInfo();
                    request.id = group.id;
                    request.groupId = activity.groupId;
                    request.userName = activity.username;
                    // The array holds strings rather than numbers, so "2" and "4" are sent as
                    // text.
                    JSONArray permissions = new JSONArray();
                    if (isAdmin) {
                        permissions.put("2");
                        permissions.put("4");
                        request.action = 8;
                        request.permissions = permissions;
                    } else {
                        permissions.put("2");
                        request.action = 9;
                        request.permissions = permissions;
                    }
                    OutboundManager.getInstance().sendGroup(request);
                }
            }
        } catch (Exception e) {
            Logger.log(GroupProfileActivity.TAG + e.getMessage());
        }
    }
}

package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.util.Logger;

import org.json.JSONArray;

/**
 * Sends a permissions request for the group. When isAdmin is true it sends ["2","4"] with action
 * 8, otherwise ["2"] with action 9.
 */
final class SetMemberRoleRunnable
        implements Runnable {
    final GroupProfileActivity activity;
    final boolean isAdmin;

    SetMemberRoleRunnable(GroupProfileActivity groupProfileActivity, boolean paramBoolean) {
        activity = groupProfileActivity;
        this.isAdmin = paramBoolean;
    }

    @Override
    public final void run() {
        try {
            // If the group id is null, empty or only whitespace, nothing is sent.
            if ((activity.groupId != null) && (!activity.groupId.trim().equalsIgnoreCase(""))) {
                GroupInfo g1 = GroupDao.getInstance().getGroup(activity.groupId, true);
                if (g1.id >= 0) {
                    // If permissions is null, this throws and the catch logs it, so nothing is
                    // sent.
                    g1.permissions.toString();
                    GroupInfo g2 = new GroupInfo();
                    g2.id = g1.id;
                    g2.groupId = activity.groupId;
                    g2.userName = activity.username;
                    JSONArray localJSONArray = new JSONArray();
                    if (isAdmin) {
                        localJSONArray.put("2");
                        localJSONArray.put("4");
                        g2.action = 8;
                        g2.permissions = localJSONArray;
                    } else {
                        localJSONArray.put("2");
                        g2.action = 9;
                        g2.permissions = localJSONArray;
                    }
                    OutboundManager.getInstance().sendGroup(g2);
                }
            }
        } catch (Exception localException) {
            // Failures, including a null group from getGroup, are only logged.
            Logger.log(GroupProfileActivity.TAG + localException.getMessage());
        }
    }
}

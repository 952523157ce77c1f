/*
 * Sends a group request with action 7 whose admins array lists the given contacts' ids. It needs a
 * non-blank groupId and a stored group id of zero or more, and exceptions are logged rather than
 * thrown.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

final class SendMemberRemoveRunnable implements Runnable {
    final GroupProfileActivity activity;
    final ArrayList members;

    SendMemberRemoveRunnable(GroupProfileActivity activity, ArrayList members) {
        this.activity = activity;
        this.members = members;
    }

    @Override
    public final void run() {
        try {
            if ((this.activity.groupId != null) && (!this.activity.groupId.trim().equalsIgnoreCase(""))) {
                GroupInfo group = GroupDao.getInstance().getGroup(this.activity.groupId, true);
                if (group.id >= 0) {
                    JSONArray admins = new JSONArray();
                    // Unlike SendMemberAddRunnable there is no duplicate check: members a, a put a
                    // into the array twice.
                    for (int i = 0; i < this.members.size(); i++) {
                        admins.put(((Contact) this.members.get(i)).cashewId);
                    }
                    // Only the ids come from members; the numeric id comes from storage and the
                    // user name from the activity.
                    GroupInfo groupInfo = new GroupInfo();
                    groupInfo.id = group.id;
                    groupInfo.groupId = this.activity.groupId;
                    groupInfo.admins = admins;
                    groupInfo.userName = this.activity.username;
                    groupInfo.action = 7;
                    OutboundManager.getInstance().sendGroup(groupInfo);
                }
            }
        } catch (Exception e) {
            Logger.log(GroupProfileActivity.TAG + e.getMessage());
        }
    }
}

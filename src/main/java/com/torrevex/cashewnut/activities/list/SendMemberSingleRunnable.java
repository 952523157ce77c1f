/*
 * Sends a group request with action 0 that names one member, after the same non-blank groupId and
 * stored-id checks as the other group senders.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;

final class SendMemberSingleRunnable implements Runnable {
    final GroupProfileActivity activity;
    final ArrayList members;

    SendMemberSingleRunnable(GroupProfileActivity activity, ArrayList members) {
        this.activity = activity;
        this.members = members;
    }

    @Override
    public final void run() {
        try {
            if ((this.activity.groupId != null) && (!this.activity.groupId.trim().equalsIgnoreCase(""))) {
                GroupInfo group = GroupDao.getInstance().getGroup(this.activity.groupId, true);
                if (group.id >= 0) {
                    // Only id, userName, groupId, member and action are set on this request.
                    GroupInfo groupInfo = new GroupInfo();
                    groupInfo.id = group.id;
                    groupInfo.userName = this.activity.username;
                    groupInfo.groupId = this.activity.groupId;
                    // Each pass overwrites member, so only the last contact counts: for a, b, c
                    // the request carries c. An empty list leaves member as a new GroupInfo has
                    // it.
                    for (int i = 0; i < this.members.size(); i++) {
                        groupInfo.member = ((Contact) this.members.get(i)).cashewId;
                    }
                    groupInfo.action = 0;
                    OutboundManager.getInstance().sendGroup(groupInfo);
                }
            }
        } catch (Exception e) {
            Logger.log(GroupProfileActivity.TAG + e.getMessage());
        }
    }
}

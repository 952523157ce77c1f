/*
 * Sends the given contacts' ids as the members array of a group request with action 10. A null or
 * blank groupId sends nothing, and the stored group must have an id of zero or more. Ids are added
 * in list order with no duplicate check, and exceptions are logged with the activity's TAG.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

final class SendMemberListRunnable implements Runnable {
    final GroupProfileActivity activity;
    final boolean asAdmin;
    final ArrayList members;

    SendMemberListRunnable(GroupProfileActivity activity, ArrayList members, boolean asAdmin) {
        this.activity = activity;
        this.members = members;
        // The flag is always false; the constructor argument is not used.
        this.asAdmin = false;
    }

    @Override
    public final void run() {
        try {
            if ((this.activity.groupId != null) && (!this.activity.groupId.trim().equalsIgnoreCase(""))) {
                GroupInfo group = GroupDao.getInstance().getGroup(this.activity.groupId, true);
                if (group.id >= 0) {
                    group.members.length();
                    JSONArray memberIds = new JSONArray();
                    // An empty list still sends a request, with an empty members array.
                    for (int i = 0; i < this.members.size(); i++) {
                        memberIds.put(((Contact) this.members.get(i)).cashewId);
                    }
                    // The request is a fresh GroupInfo; only id, groupId, userName, members and
                    // action are set on it.
                    GroupInfo request = new GroupInfo();
                    request.id = group.id;
                    request.groupId = this.activity.groupId;
                    request.userName = this.activity.username;
                    request.members = memberIds;
                    // Both branches set action 10, so asAdmin does not change the request.
                    if (this.asAdmin) {
                        request.action = 10;
                    } else {
                        request.action = 10;
                    }
                    OutboundManager.getInstance().sendGroup(request);
                }
            }
        } catch (Exception e) {
            Logger.log(GroupProfileActivity.TAG + e.getMessage());
        }
    }
}

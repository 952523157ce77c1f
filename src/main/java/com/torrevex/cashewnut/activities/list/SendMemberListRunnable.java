package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Sends the given contacts' user names to the server as the group's members array.
 */
final class SendMemberListRunnable implements Runnable {
    final GroupProfileActivity activity;
    final boolean asAdmin;
    final ArrayList members;

    SendMemberListRunnable(GroupProfileActivity paramGroupProfileActivity, ArrayList paramArrayList, boolean paramBoolean) {
        this.activity = paramGroupProfileActivity;
        this.members = paramArrayList;
        // The flag is always false; the constructor argument is not used.
        this.asAdmin = false;
    }

    @Override
    public final void run() {
        try {
            // If the group id is null, empty or only whitespace, nothing is sent.
            if ((this.activity.groupId != null) && (!this.activity.groupId.trim().equalsIgnoreCase(""))) {
                GroupInfo g1 = GroupDao.getInstance().getGroup(this.activity.groupId, true);
                // Only a group with a non-negative id is sent.
                if (g1.id >= 0) {
                    // If members is null, this throws and the catch below logs it, so nothing is
                    // sent.
                    g1.members.length();
                    JSONArray jSONArray = new JSONArray();
                    for (int i = 0; i < this.members.size(); i++) {
                        jSONArray.put(((Contact) this.members.get(i)).cashewId);
                    }
                    GroupInfo g2 = new GroupInfo();
                    g2.id = g1.id;
                    g2.groupId = this.activity.groupId;
                    g2.userName = this.activity.username;
                    g2.members = jSONArray;
                    if (this.asAdmin) {
                        g2.action = 10;
                    } else {
                        g2.action = 10;
                    }
                    OutboundManager.getInstance().sendGroup(g2);
                }
            }
        } catch (Exception localException) {
            // Any failure, including a null group from getGroup, is only logged and never retried.
            Logger.log(GroupProfileActivity.TAG + localException.getMessage());
        }
    }
}

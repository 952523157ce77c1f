package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Sends the given contacts' user names in the admins field, with action 6.
 */
final class SendMemberAddRunnable
        implements Runnable {
    final GroupProfileActivity activity;
    final ArrayList members;

    SendMemberAddRunnable(GroupProfileActivity paramGroupProfileActivity, ArrayList paramArrayList) {
        this.activity = paramGroupProfileActivity;
        this.members = paramArrayList;
    }

    @Override
    public final void run() {
        try {
            if ((this.activity.groupId != null) && (!this.activity.groupId.trim().equalsIgnoreCase(""))) {
                GroupInfo localGroupInfo = GroupDao.getInstance().getGroup(this.activity.groupId, true);
                // The array starts empty on each run, so duplicates are removed only within this
                // list. For example, ["ann","bo","ann"] becomes ["ann","bo"].
                JSONArray localJSONArray = new JSONArray();
                if (localGroupInfo.id >= 0) {
                    // If admins is null, this throws and the catch logs it, so nothing is sent.
                    localGroupInfo.admins.length();
                    for (int i = 0; i < this.members.size(); i++) {
                        // Skip names that are already in the list.
                        if (GroupProfileActivity.indexOfMember(localJSONArray, ((Contact) this.members.get(i)).cashewId) < 0) {
                            localJSONArray.put(((Contact) this.members.get(i)).cashewId);
                        }
                    }
                    GroupInfo request = new GroupInfo();
                    request.id = localGroupInfo.id;
                    request.groupId = this.activity.groupId;
                    request.admins = localJSONArray;
                    request.userName = this.activity.username;
                    request.action = 6;
                    OutboundManager.getInstance().sendGroup(request);
                }
            }
        } catch (Exception localException) {
            // Failures are only logged.
            Logger.log(GroupProfileActivity.TAG + localException.getMessage());
        }
    }
}

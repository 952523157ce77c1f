/*
 * Builds and sends a group request that carries the given contacts' ids in its admins field, with
 * action 6. Nothing happens for a null or blank groupId. The stored group is loaded, and the
 * request goes out only when its id is zero or more. The request copies the group's numeric id and
 * the activity's groupId and username; any exception is logged.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

final class SendMemberAddRunnable
        implements Runnable {
    final GroupProfileActivity activity;
    final ArrayList members;

    SendMemberAddRunnable(GroupProfileActivity activity, ArrayList members) {
        this.activity = activity;
        this.members = members;
    }

    @Override
    public final void run() {
        try {
            if ((this.activity.groupId != null) && (!this.activity.groupId.trim().equalsIgnoreCase(""))) {
                // If getGroup returns null, reading group.id throws and the catch logs it, so
                // nothing is sent.
                GroupInfo group = GroupDao.getInstance().getGroup(this.activity.groupId, true);
                // admins starts empty, so the duplicate check sees only ids added earlier in this
                // loop; for members a, b, a it sends a and b.
                JSONArray admins = new JSONArray();
                if (group.id >= 0) {
                    group.admins.length();
                    for (int i = 0; i < this.members.size(); i++) {
                        // Skip names that are already in the list.
                        if (GroupProfileActivity.indexOfMember(admins, ((Contact) this.members.get(i)).cashewId) < 0) {
                            admins.put(((Contact) this.members.get(i)).cashewId);
                        }
                    }
                    GroupInfo request = new GroupInfo();
                    request.id = group.id;
                    request.groupId = this.activity.groupId;
                    request.admins = admins;
                    request.userName = this.activity.username;
                    request.action = 6;
                    OutboundManager.getInstance().sendGroup(request);
                }
            }
        } catch (Exception e) {
            Logger.log(GroupProfileActivity.TAG + e.getMessage());
        }
    }
}

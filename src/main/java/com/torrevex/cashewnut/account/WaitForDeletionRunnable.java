/*
 * Blocks the running thread for the whole wait, up to about 18 seconds, after handing the update
 * to OutboundManager. The shrinking member list in the stored group is the only signal it uses to
 * confirm the removal.
 */
package com.torrevex.cashewnut.account;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

/**
 * Sends a group update, then polls the stored group until its member list
 * is shorter and displays a confirmation message
 */
final class WaitForDeletionRunnable implements Runnable {
    final ChatsFragment owner;
    final GroupInfo groupUpdate;
    final GroupInfo groupInfo;
    final int memberLength;

    WaitForDeletionRunnable(ChatsFragment owner, GroupInfo groupUpdate, GroupInfo groupInfo, int memberLength) {
        this.owner = owner;
        this.groupUpdate = groupUpdate;
        this.groupInfo = groupInfo;
        this.memberLength = memberLength;
    }

    @Override
    public final void run() {
        try {
            OutboundManager.getInstance().sendGroup(groupUpdate);
            boolean isRemoved = false;
            int j = 0;
            do {
                // Polls every 2 seconds for at most 9 rounds. For example, with memberLength 5 and
                // 4 members stored at the second poll, it stops after about 4 seconds.
                Thread.sleep(2000);
                GroupInfo newGroup = GroupDao.getInstance().getGroup(groupInfo.id + (""), false);
                // A group whose name is null or empty is treated as not yet loaded and never
                // counts as removed.
                if (newGroup.name != null && !newGroup.name.equals("")) {
                    if (newGroup.members.length() < memberLength) {
                        isRemoved = true;
                        break;
                    }
                }
                ++j;
            } while (!isRemoved && j < 9);
            // If the count never drops, the loop ends silently with no message.
            if(isRemoved) {
                CashewnutApplication.showCenterToast(owner.getContext(), owner.getString(R.string.member_deleted_successfully));
            }
        } catch(Exception e) {
            // Any exception, including an interrupt during sleep, ends the wait and is only
            // logged.
            Logger.log(ChatsFragment.LOG_TAG + e.getMessage());
        }
    }
}

/*
 * On the confirm button of the exit prompt, passes the stored member list to removeMembers;
 * ExitGroupClickListener builds that list with just the current user.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.DialogInterface;

import java.util.ArrayList;

final class ExitGroupConfirmListener implements DialogInterface.OnClickListener {
    final GroupProfileActivity activity;
    final ArrayList members;

    ExitGroupConfirmListener(GroupProfileActivity activity, ArrayList members) {
        this.activity = activity;
        this.members = members;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.removeMembers(this.members);
    }
}

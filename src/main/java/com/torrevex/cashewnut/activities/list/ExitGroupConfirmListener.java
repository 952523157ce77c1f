package com.torrevex.cashewnut.activities.list;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Yes in the exit dialog: removes the listed members from the group, which here is just the
 * current user.
 */
final class ExitGroupConfirmListener implements DialogInterface.OnClickListener {
    final GroupProfileActivity activity;
    final ArrayList members;

    ExitGroupConfirmListener(GroupProfileActivity paramGroupProfileActivity, ArrayList paramArrayList) {
        this.activity = paramGroupProfileActivity;
        this.members = paramArrayList;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        this.activity.removeMembers(this.members);
    }
}

/*
 * Click handler that opens EditGroupNameActivity for the current group with the user ID, group ID
 * and group name as extras, and waits for its result under request code 12.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.Intent;
import android.view.View;

import com.torrevex.cashewnut.activities.EditGroupNameActivity;

import org.apache.commons.lang3.StringEscapeUtils;

final class GroupNameEditOpener implements android.view.View.OnClickListener {
    final GroupProfileActivity activity;

    GroupNameEditOpener(GroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(activity, EditGroupNameActivity.class);
        intent.putExtra("CashewID", activity.username);
        intent.putExtra("GroupID", activity.groupId);
        intent.putExtra("GroupName", StringEscapeUtils.unescapeJava(activity.group.name));
        activity.startActivityForResult(intent, 12);
    }
}

/*
 * Chooses between composerLayout and notMemberLayout from the static groupId, checking membership
 * first and then the loaded group's status.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.View;
import android.widget.TextView;

import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.MediaUtils;

import net.torrevex.aqua.life.R;

/**
 * Shows the message composer, or the not-a-member panel when the user
 * can't send to the current group.
 */
final class UpdateComposeVisibilityTask implements Runnable {
    
    final ConversationViewActivity activity;
    
    UpdateComposeVisibilityTask(ConversationViewActivity conversationViewActivity) {
        super();
        this.activity = conversationViewActivity;
    }
    
    public final void run() {
        GroupInfo group = MediaUtils.loadItem(ConversationViewActivity.groupId);
        // A non-member sees the panel with whatever text it already holds; only the busy branch
        // below replaces that text.
        if (!ConversationViewActivity.isMember(ConversationViewActivity.groupId)) {
            activity.composerLayout.setVisibility(View.GONE);
            activity.notMemberLayout.setVisibility(View.VISIBLE);
            
        } else if (group.status != null
                && (group.status.equalsIgnoreCase("busy") || group.status
                        .equalsIgnoreCase("unavailable"))) {
            activity.composerLayout.setVisibility(View.GONE);
            activity.notMemberLayout.setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.not_a_member))
            .setText(R.string.cannot_send_message_busy_unavilable);
        } else {
            // Any other status, including none, shows the composer and hides the panel.
            activity.composerLayout.setVisibility(View.VISIBLE);
            activity.notMemberLayout.setVisibility(View.GONE);
        }
    }
}

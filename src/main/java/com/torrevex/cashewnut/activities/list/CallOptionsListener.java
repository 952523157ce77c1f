/*
 * Handles a choice from a call-options dialog by matching the chosen label against the localized
 * voice-call, video-call and cancel strings. For a call, it starts one with the first recipient of
 * a one-to-one conversation.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.DialogInterface;

import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

final class CallOptionsListener implements DialogInterface.OnClickListener {
    final ConversationViewActivity activity;
    final CharSequence[] options;

    CallOptionsListener(ConversationViewActivity conversationViewActivity, CharSequence[] options) {
        super();
        this.activity = conversationViewActivity;
        this.options = options;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Labels are compared by their text, so options must hold exactly the strings that
        // getString returns for these resources.
        if (options[which].equals(activity
                .getString(R.string.voice_call))) {
            try {
                String callId = "";
                // A call is placed only when there is no group id (null or blank); in a group
                // conversation, choosing a call does nothing.
                if (ConversationViewActivity.groupId == null || ConversationViewActivity.groupId.trim().equals("")) {
                    // The first entry of recipients is taken as the call target; its cashewId is
                    // the id passed to the call.
                    callId = ((Contact) activity.recipients.get(0)).cashewId;
                    activity.startVoiceCall(callId);
                }

            } catch (Exception e) {
                Logger.log(ConversationViewActivity.LOG_TAG
                        + e.getMessage());
            }
        } else if (options[which].equals(activity
                .getString(R.string.video_call))) {
            String callId = "";
            if (ConversationViewActivity.groupId == null || ConversationViewActivity.groupId.trim().equals("")) {
                callId = ((Contact) activity.recipients
                        .get(0)).cashewId;
                activity.startVideoCall(callId);
            }

        } else if (options[which]
                .equals(activity.getString(R.string.dlg_cancel))) {
            dialog.dismiss();
        }
    }
}

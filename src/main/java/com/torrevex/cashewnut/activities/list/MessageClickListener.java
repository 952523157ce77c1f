/*
 * Handles clicks on a message view inside a list row. It casts the adapter's context to
 * ConversationViewActivity. With no action mode it opens the message; otherwise it toggles
 * selection at the stored position.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.View;

import com.torrevex.cashewnut.model.Message;

final class MessageClickListener implements View.OnClickListener {
    final ConversationViewActivity.MessageAdapter holder;
    final Message message;
    final View view;
    final int position;

    MessageClickListener(ConversationViewActivity.MessageAdapter holder, Message message, View view, int position) {
        this.holder = holder;
        this.message = message;
        this.view = view;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        // The cast requires the adapter's context to be a ConversationViewActivity; any other
        // context throws ClassCastException.
        if (((ConversationViewActivity) holder.context).actionMode == null) {
            ((ConversationViewActivity) holder.context).openMessage(message);
        } else {
            ((ConversationViewActivity) holder.context).toggleSelection(position);
        }
    }
}

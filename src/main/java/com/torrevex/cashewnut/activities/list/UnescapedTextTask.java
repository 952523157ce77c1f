/*
 * Sets the activity's title to the group name after Java unescaping, so escape sequences stored in
 * the name, such as \n, appear as the characters they stand for.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.model.GroupInfo;

import org.apache.commons.lang3.StringEscapeUtils;

final class UnescapedTextTask implements Runnable {
    final ConversationViewActivity activity;
    final GroupInfo message;

    UnescapedTextTask(ConversationViewActivity activity, GroupInfo message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        activity.titleView.setText(StringEscapeUtils.unescapeJava(message.name));
    }
}

/*
 * Shows a centred toast saying no conversation was found for the selected conversation, using the
 * application context and the activity's string resource.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.CashewnutApplication;

import net.torrevex.aqua.life.R;

final class NoConversationToastTask implements Runnable {
    final ConversationViewActivity activity;

    NoConversationToastTask(ConversationViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CashewnutApplication.showCenterToast(
                activity.getApplicationContext(),
                activity.getString(R.string.noconversation_found_for_selected_conversation));
    }
}

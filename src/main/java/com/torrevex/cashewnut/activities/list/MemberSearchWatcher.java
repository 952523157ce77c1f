/*
 * Filters NewMessageActivity's contact list as the recipient field changes. On the first non-empty
 * query it copies the visible contacts into pendingContacts and filters that copy, showing the
 * start-new layout when anything matches and the request layout when nothing does. Clearing the
 * field puts the saved contacts back and empties the copy. Only afterTextChanged does any work.
 */
package com.torrevex.cashewnut.activities.list;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.util.Logger;

final class MemberSearchWatcher implements TextWatcher {
    final NewMessageActivity newMessageActivity;

    MemberSearchWatcher(NewMessageActivity newMessageActivity) {
        this.newMessageActivity = newMessageActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Text is read from recipientEditText and trimmed, so a field holding only spaces counts
        // as empty.
        String query = newMessageActivity.recipientEditText.getText().toString().trim();
        try {
            if (query.length() > 0) {
                // The copy is made only while pendingContacts is empty, so later keystrokes filter
                // the full original list rather than an already narrowed one.
                if (newMessageActivity.pendingContacts.size() == 0) {
                    newMessageActivity.pendingContacts.addAll(newMessageActivity.visibleContacts);
                }
                if (newMessageActivity.contactAdapter.filterContacts(newMessageActivity.pendingContacts, query).size() <= 0) {
                    newMessageActivity.requestLayout.setVisibility(View.VISIBLE);
                    newMessageActivity.startNewLayout.setVisibility(View.GONE);
                } else {
                    newMessageActivity.requestLayout.setVisibility(View.GONE);
                    newMessageActivity.startNewLayout.setVisibility(View.VISIBLE);
                }
                newMessageActivity.contactAdapter.notifyDataSetChanged();
            } else if (newMessageActivity.pendingContacts.size() > 0) {
                newMessageActivity.requestLayout.setVisibility(View.GONE);
                newMessageActivity.startNewLayout.setVisibility(View.VISIBLE);
                newMessageActivity.visibleContacts.clear();
                newMessageActivity.visibleContacts.addAll(newMessageActivity.pendingContacts);
                newMessageActivity.contactAdapter.notifyDataSetChanged();
                newMessageActivity.pendingContacts.clear();
            }
        } catch (Exception exception) {
            Logger.log(CashewnutActivity.TAG + exception.getMessage());
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}

/*
 * Watches the search input. Each edit notifies the activity through onInputChanged and records the
 * interaction time. After each edit, all image spans are stripped so the field holds only plain
 * text.
 */
package com.torrevex.cashewnut.activities.list;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;

import com.torrevex.cashewnut.CashewnutActivity;

final class SearchTextWatcher implements TextWatcher {
    final ConversationViewActivity activity;

    SearchTextWatcher(ConversationViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The spans are collected into an array first and then removed, so removal does not change
        // the collection being walked.
        ImageSpan[] spans = editable.getSpans(0, editable.length(), ImageSpan.class);
        for (ImageSpan span : spans) {
            editable.removeSpan(span);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.onInputChanged();
        // The timestamp is updated on every edit, including deletions.
        CashewnutActivity.lastInteractionTime = System.currentTimeMillis();
    }
}

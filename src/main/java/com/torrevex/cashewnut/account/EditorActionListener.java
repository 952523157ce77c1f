package com.torrevex.cashewnut.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.torrevex.aqua.life.R;

/**
 * Starts the sign in when the login or enter action is triggered from the
 * password field
 */
final class EditorActionListener implements TextView.OnEditorActionListener {

    final SigninFragment fragment;

    EditorActionListener(SigninFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Handles the custom et_login IME action and IME_NULL, which an Enter key sends. Returning
        // true consumes the event; other actions fall through.
        if (id == R.id.et_login || id == EditorInfo.IME_NULL) {
            fragment.attemptLogin();
            return true;
        }
        return false;
    }

}

/*
 * Watches the password field and clears its TextInputLayout error once the text contains a
 * non-whitespace character; whitespace-only edits leave the error that a blank login click set.
 * Only afterTextChanged acts, and it reads passwordLayout from the fragment.
 */
package com.torrevex.cashewnut.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

final class ErrorClearingWatcher implements TextWatcher {
    final LoginFragment fragment;

    ErrorClearingWatcher(LoginFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if(!TextUtils.isEmpty(s.toString().trim())) {
            fragment.passwordLayout.setError((CharSequence)null);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}

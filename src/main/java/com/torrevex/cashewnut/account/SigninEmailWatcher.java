/*
 * Revalidates the sign-in email after every edit unless the fragment is locked, and stores the
 * trimmed text in savedEmail for the fragment to reuse.
 */
package com.torrevex.cashewnut.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.aqua.life.R;

/**
 * Unlike FocusChangeListener, an empty field raises no error here, and a failed check pulls focus
 * back to the email field.
 */
final class SigninEmailWatcher implements TextWatcher
{
    final SigninFragment fragment;

    SigninEmailWatcher(SigninFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (!fragment.locked) {
            fragment.emailInputLayout.setError(null);

            fragment.savedEmail = fragment.emailField.getText().toString().trim();

            //validate email

            boolean cancel = false;

            fragment.savedEmail = fragment.emailField.getText().toString().trim();

            // Only a non-empty value is checked, so clearing the field just clears the error.
            if (fragment.savedEmail != null && !fragment.savedEmail.equals("")) {
                // Check for a valid email address.
                if (TextUtils.isEmpty(fragment.savedEmail.trim())) {
                    fragment.emailInputLayout.setError(fragment.getString(R.string.error_field_required));
                    cancel = true;

                    fragment.emailField.requestFocus();
                }

                if (!cancel) {
                    if (!SigninFragment.isValidEmail(fragment.savedEmail.trim())) {
                        fragment.emailInputLayout.setError(fragment.getString(R.string.signin_enter_valid_email));
                        cancel = true;

                        fragment.emailField.requestFocus();
                    }
                }
            }
        }
    }
}

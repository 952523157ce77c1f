package com.torrevex.cashewnut.account;

import android.text.TextUtils;
import android.view.View;

import net.torrevex.aqua.life.R;

/**
 * Processes the onFocusChange event for an editable text field and
 * validates the data when the focus is lost
 */
final class FocusChangeListener implements View.OnFocusChangeListener {

    final SigninFragment fragment;

    FocusChangeListener(SigninFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {

        // Validates only when focus leaves the field, storing the trimmed email in savedEmail. An
        // empty field shows the required error; otherwise the pattern is checked. Unlike
        // SigninEmailWatcher, focus is not pulled back, so the user can move on.
        if (!hasFocus) {
            // code to execute when EditText loses focus
            fragment.emailInputLayout.setError(null);

            fragment.savedEmail = fragment.emailField.getText().toString().trim();

            //validate email
            boolean cancel = false;

            fragment.savedEmail = fragment.emailField.getText().toString().trim();

            // Check for a valid email address.
            if (TextUtils.isEmpty(fragment.savedEmail.trim())) {
                fragment.emailInputLayout.setError(fragment.getString(R.string.error_field_required));
                cancel = true;
            }

            if(!cancel) {
                if (!SigninFragment.isValidEmail(fragment.savedEmail.trim())) {
                    fragment.emailInputLayout.setError(fragment.getString(R.string.signin_enter_valid_email));
                    cancel = true;
                }
            }
        }
    }

}

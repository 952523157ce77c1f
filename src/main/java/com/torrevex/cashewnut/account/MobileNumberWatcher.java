/*
 * Revalidates the country code and mobile number after each edit in the sign-up form, unless the
 * owner is registering. It leaves the combined number in owner.phone.
 */
package com.torrevex.cashewnut.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.torrevex.aqua.life.R;

/**
 * Watches for changes in mobile number text field in signups and validates
 * the number entered
 */
final class MobileNumberWatcher implements TextWatcher {
    final PhoneSignUpFragment owner;
    boolean enabled;

    MobileNumberWatcher(PhoneSignUpFragment owner) {
        this.owner = owner;
        this.enabled = true;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        // While registering, edits are ignored and owner.phone keeps its last value.
        if (!owner.registering) {
            owner.phoneLayout.setError(null);

            owner.countryCode = owner.countryTextButton.getText().toString().trim();
            owner.phone = owner.phoneInput.getText().toString().trim();

            //validate mobile number
            boolean focusView;

            // check for empty values
            if (TextUtils.isEmpty(owner.countryCode.trim())) {
                // An empty country code skips all later checks, so no error is shown.
                focusView = false;
            } else {
                focusView = true;
            }

            // check for empty values
            if (focusView && TextUtils.isEmpty(owner.phone.trim())) {
                // An empty number moves focus to the field without showing an error.
                owner.phoneInput.requestFocus();
                focusView = false;
            }

            if (focusView) {
                // Counts the characters of the number without the country code. For example,
                // "12345" (5) shows the 7-character error.
                if (owner.phone.length() < 7) {
                    owner.phoneLayout.setError(owner.getString(R.string.signup_mobile_number_7char));
                    owner.phoneInput.requestFocus();
                }
            }

            // Runs on every pass, even after an error. The number is reread from the field each
            // time, so the prefix is never added twice: "+1" and "2345678" give "+12345678".
            owner.phone = owner.countryCode + owner.phone;

        }
    }
}

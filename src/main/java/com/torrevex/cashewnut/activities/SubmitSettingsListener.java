/*
 * Handles the change-password button. It reads the old, new and confirmation fields and checks
 * them with MainSettingsActivity.validatePasswords. Only when that passes and the network is up
 * does it start ChangePasswordTask with the account's username and the new password.
 */
package com.torrevex.cashewnut.activities;

import android.view.View;
import android.widget.EditText;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.AccountManager;

import net.torrevex.aqua.life.R;

final class SubmitSettingsListener implements View.OnClickListener {
    final MainSettingsActivity activity;

    final EditText oldPasswordInput;
    final EditText newPasswordInput;
    final EditText confirmPasswordInput;

    SubmitSettingsListener(
        MainSettingsActivity activity,
        EditText oldPasswordInput,
        EditText newPasswordInput,
        EditText confirmPasswordInput
    ) {
        this.activity = activity;
        this.oldPasswordInput = oldPasswordInput;
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
    }

    @Override
    public final void onClick(View v) {
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        AccountManager.load();
        // The account is loaded and its username read before validation, so this step runs even
        // when the passwords are then rejected.
        String accountName = AccountManager.getAccount().username;

        boolean result = MainSettingsActivity.validatePasswords(activity, oldPassword, newPassword, confirmPassword);

        if (result) {
            if (CashewnutApplication.isNetworkAvailable()) {
                // Only validation sees the old password; the task receives the username and the
                // new password. Without a network, a centred toast is shown instead.
                activity.new ChangePasswordTask().execute(accountName, newPassword);
            } else {
                CashewnutApplication.showCenterToast(
                    activity.getApplicationContext(),
                    activity.getString(R.string.no_interner_connection)
                );
            }
        }
    }
}

package com.torrevex.cashewnut;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.torrevex.cashewnut.model.UserProfile;

/**
 * OK button of the password dialog: LoginTask checks the entered password on the server and, with
 * debugMode set, reports the result (and asks again when it is wrong).
 */
final class SubmitTextClickListener implements View.OnClickListener {
    final CashewnutActivity activity;
    final EditText passwordField;
    final UserProfile userProfile;
    final Dialog dialog;

    SubmitTextClickListener(CashewnutActivity activity, EditText passwordField, UserProfile userProfile, Dialog dialog) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.userProfile = userProfile;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        CashewnutApplication.debugMode = true;
        activity.new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new String[]{userProfile.email, passwordField.getText().toString()});
    }
}

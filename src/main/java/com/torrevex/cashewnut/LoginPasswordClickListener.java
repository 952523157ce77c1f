/*
 * Click listener that checks a typed password against the one in a UserProfile, entirely on the
 * device. A match closes the dialog and clears the ISACTIVATE flag in the private
 * ActivatePreferences file, and a mismatch keeps the dialog open for another try.
 */
package com.torrevex.cashewnut;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.UserProfile;

import net.torrevex.aqua.life.R;

/**
 * Activate button of the deactivated-device dialog: the dialog closes, and the start no longer
 * shows it, only once the entered password equals the stored one.
 */
final class LoginPasswordClickListener implements View.OnClickListener {
    final EditText passwordField;
    final UserProfile userProfile;
    final Dialog dialog;
    final Context context;
    final Activity activity;
    final AppSettings settings;
    final NotificationSettingsRepository repository;

    LoginPasswordClickListener(EditText passwordField, UserProfile userProfile, Dialog dialog, Context context,
            Activity activity, AppSettings settings, NotificationSettingsRepository repository) {
        this.passwordField = passwordField;
        this.userProfile = userProfile;
        this.dialog = dialog;
        this.context = context;
        this.activity = activity;
        this.settings = settings;
        this.repository = repository;
    }

    @Override
    public final void onClick(View v) {
        // A null profile counts as a wrong password, so the dialog cannot be passed without one;
        // the comparison is exact and case-sensitive.
        if (userProfile != null && passwordField.getText().toString().equals(userProfile.password)) {
            dialog.dismiss();
            // commit writes synchronously, rather than in the background as apply would, so the
            // flag is stored before the method returns.
            context.getSharedPreferences("ActivatePreferences", Context.MODE_PRIVATE).edit().putBoolean("ISACTIVATE", false).commit();
        } else {
            // Clearing the field makes the user retype the whole password after the error toast.
            passwordField.setText("");
            CashewnutApplication.showCenterToast(context, context.getString(R.string.login_incorrect_password));
        }
    }
}

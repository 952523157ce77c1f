/*
 * Click listener for the logout path. It closes the dialog, stores rememberPassword as -1 through
 * the repository, cancels notifications, and swaps the current activity for LauncherActivity.
 */
package com.torrevex.cashewnut;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.model.AppSettings;

/**
 * Logout button of the deactivated-device dialog: drops "remember me", so the launcher asks for
 * the password again, and returns to the launcher.
 */
final class LogoutClickListener implements View.OnClickListener {
    final Dialog dialog;
    final AppSettings settings;
    final NotificationSettingsRepository repository;
    final Activity activity;

    LogoutClickListener(Dialog dialog, AppSettings settings, NotificationSettingsRepository repository, Activity activity) {
        this.dialog = dialog;
        this.settings = settings;
        this.repository = repository;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        // With no settings object there is nothing to save, and the rest of the logout still runs.
        if (settings != null) {
            settings.rememberPassword = -1;
            repository.saveSettings(settings);
        }
        CashewnutApplication.cancelNotifications();
        activity.startActivity(new Intent(activity, LauncherActivity.class));
        // finish removes this activity, so Back from the launcher does not return to it.
        activity.finish();
    }
}

/*
 * Applies Palette colours to the profile's collapsing toolbar and status bar once generation
 * finishes. The muted swatch, falling back to colorPrimary, colours the content scrim and the
 * status bar itself; the dark muted swatch, falling back to colorPrimaryDark, colours the
 * status-bar scrim.
 */
package com.torrevex.cashewnut.activities.list;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;

import net.torrevex.aqua.life.R;

final class ProfilePaletteListener implements android.support.v7.graphics.Palette.PaletteAsyncListener {
    final ProfileActivity profileActivity;

    ProfilePaletteListener(ProfileActivity profileActivity) {
        this.profileActivity = profileActivity;
    }

    @Override
    public final void onGenerated(Palette palette) {
        int mutedColor = palette.getMutedColor(ContextCompat.getColor(profileActivity.getApplicationContext(), R.color.colorPrimary));
        int darkMutedColor = palette.getDarkMutedColor(ContextCompat.getColor(profileActivity.getApplicationContext(), R.color.colorPrimaryDark));
        profileActivity.collapsingToolbar.setContentScrimColor(mutedColor);
        profileActivity.collapsingToolbar.setStatusBarScrimColor(darkMutedColor);
        // Window.setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            profileActivity.getWindow().setStatusBarColor(mutedColor);
        }
    }
}

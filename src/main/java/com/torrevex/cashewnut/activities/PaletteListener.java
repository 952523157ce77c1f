/*
 * Tints the report screen from a generated image palette. The muted swatch colours the collapsing
 * toolbar's content scrim and, on API 21 and up, the window status bar. The dark muted swatch
 * colours the status bar scrim.
 */
package com.torrevex.cashewnut.activities;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;

import net.torrevex.aqua.life.R;

final class PaletteListener implements Palette.PaletteAsyncListener {
    final ReportActivity activity;

    PaletteListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGenerated(Palette palette) {

        // When the palette lacks a swatch, the colour falls back to colorPrimary or
        // colorPrimaryDark.
        int vibrantColor = palette.getMutedColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorPrimary));
        int vibrantDarkColor = palette.getDarkMutedColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorPrimaryDark));

        activity.collapsingToolbar.setContentScrimColor(vibrantColor);
        activity.collapsingToolbar.setStatusBarScrimColor(vibrantDarkColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(vibrantColor);
        }
    }
}

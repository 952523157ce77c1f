/*
 * Shake callback that saves the owning MainSettingsActivity's settings on each shake.
 */
package com.torrevex.cashewnut.activities;

final class SettingsChangeListener implements ShakeDetector.ShakeListener  {
	final MainSettingsActivity activity;
	SettingsChangeListener(MainSettingsActivity activity){
		this.activity = activity;
	}
	@Override
	public final void onShake() {
        activity.saveSettings();

	}
}

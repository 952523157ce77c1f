/*
 * Maps seek bar progress to a labelled, coloured priority level and writes it into the shared
 * AppSettings object, with higher progress giving a lower priority number. Starting and stopping a
 * touch do nothing.
 */
package com.torrevex.cashewnut.activities;

import android.graphics.Color;
import android.widget.SeekBar;

import com.torrevex.cashewnut.model.AppSettings;

import net.torrevex.aqua.life.R;

final class SettingsSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final AppSettings settings;
	final MainSettingsActivity activity;
	SettingsSeekBarListener(MainSettingsActivity activity, AppSettings settings){
		this.activity = activity;
		this.settings = settings;
	}
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Bands include their upper end: 0 to 25 gives 3, 26 to 50 gives 2, 51 to 75 gives 1 and
        // anything above gives 0; e.g. progress 50 shows medium in green and sets priority 2.
        if(progress<=25){
        	activity.seekThumbLabel.setText(activity.getString(R.string.settings_low));
        	activity.seekThumbLabel.setTextColor(Color.GRAY);
        	settings.priority = 3;
        }else if(progress<=50){
        	activity.seekThumbLabel.setText(activity.getString(R.string.settings_medium));
        	activity.seekThumbLabel.setTextColor(Color.GREEN);
        	settings.priority = 2;
        }else if(progress<=75){
        	activity.seekThumbLabel.setText(activity.getString(R.string.settings_high));
        	activity.seekThumbLabel.setTextColor(activity.getResources().getColor(R.color.yellow));
        	settings.priority = 1;
        }else {
        	activity.seekThumbLabel.setText(activity.getString(R.string.settings_highest));
        	activity.seekThumbLabel.setTextColor(Color.RED);
        	settings.priority = 0;
        }
	}
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}

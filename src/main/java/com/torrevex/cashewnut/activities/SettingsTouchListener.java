/*
 * Keeps the parent from intercepting touches on the auto_response view while a gesture is in
 * progress, and releases that hold on ACTION_UP. Returning false leaves the event to the view's
 * own handling.
 */
package com.torrevex.cashewnut.activities;

import android.view.MotionEvent;
import android.view.View;

import net.torrevex.aqua.life.R;

final class SettingsTouchListener implements View.OnTouchListener {
	final MainSettingsActivity activity;
	SettingsTouchListener(MainSettingsActivity activity){
		this.activity = activity;
	}
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		  if (view.getId() == R.id.auto_response) {
		        view.getParent().requestDisallowInterceptTouchEvent(true);
		        // Masking strips the pointer index bits, so ACTION_UP matches however many
		        // pointers are down.
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_UP:
		            view.getParent().requestDisallowInterceptTouchEvent(false);
		            break;
		        }
		    }
		
		return false;
	}

}

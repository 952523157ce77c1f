/*
 * One tip for display: its title, description and icon.
 */
package com.torrevex.cashewnut.model;

import android.graphics.drawable.Drawable;

public class TipItem {
	public String title;
	public String description;
	public Drawable icon;
}

/*
 * Display data for a contact list row: identity, avatar images, rank and selection flags, plus
 * role and status text for group member rows.
 */
package com.torrevex.cashewnut.model;

import android.graphics.Bitmap;

public class Contact {
	public String cashewId;
	public String name;
	public String phone;
	public String email;
	public String avatarPath;
	public int avatarType;
	public Bitmap avatar;
	public Bitmap icon;
	public int rank;
	public boolean checked;
	public boolean selected;
	// group member rows
	public String roleLabel;
	public int roleType;
	public String statusText;
}

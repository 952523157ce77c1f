// Stand-in for the TextAvatar library: a square bitmap of the given text drawn on the given colour.
package com.textavatar.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class TextAvatar {
	private static final TextAvatar instance = new TextAvatar();

	public static TextAvatar getInstance() {
		return instance;
	}

	public Bitmap createBitmap(String text, int color) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Drawable avatar = com.a.a.a_2.a().a(text, color);
		avatar.setBounds(0, 0, 200, 200);
		avatar.draw(new Canvas(bitmap));
		return bitmap;
	}
}

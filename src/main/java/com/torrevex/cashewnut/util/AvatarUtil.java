package com.torrevex.cashewnut.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class AvatarUtil {

	/**
	 * A 100x100 round avatar with the name's first letter on a colour chosen from the name; a
	 * blank or null name shows "?".
	 */
	public static Bitmap createNameAvatar(String name) {
		String key = name == null ? "" : name.trim();
		String letter = key.equals("") ? "?" : key.substring(0, 1).toUpperCase();
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.HSVToColor(new float[] { Math.abs(key.hashCode() % 360), 0.5f, 0.75f }));
		canvas.drawCircle(50, 50, 50, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(48);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(letter, 50, 50 - (paint.descent() + paint.ascent()) / 2, paint);
		return bitmap;
	}
}

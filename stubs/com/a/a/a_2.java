// Stand-in for the letter-avatar library's TextDrawable (obfuscated com.a.a.a): the given text drawn in white on a shape of the given colour.
package com.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class a_2 extends ShapeDrawable {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;

	a_2(Shape shape, String text, int color) {
		super(shape);
		this.text = text;
		getPaint().setColor(color);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** The builder: a(text, colour) gives a square, b(text, colour) a round avatar. */
	public static Builder a() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect bounds = getBounds();
		textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
		canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}

	public static final class Builder {
		public a_2 a(String text, int color) {
			return new a_2(new RectShape(), text, color);
		}

		public a_2 b(String text, int color) {
			return new a_2(new OvalShape(), text, color);
		}
	}
}

/*
 * Draws coloured stretches across the track before the standard SeekBar drawing, so the thumb and
 * progress are painted on top. Each segment's percent sets its share of the padded width, and each
 * segment starts where the previous one ended.
 */
package com.torrevex.cashewnut.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * A SeekBar whose track is drawn as coloured segments, left to right in list order, under the
 * thumb. Set segments, then invalidate.
 */
public class CustomSeekBar extends SeekBar {
	public ArrayList<SeekBarSegment> segments;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomSeekBar(Context context) {
		super(context);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (segments != null) {
			float left = getPaddingLeft();
			float width = getWidth() - getPaddingLeft() - getPaddingRight();
			// The bar is 6 dp high, reaching 3 dp above and 3 dp below the vertical centre, scaled
			// by screen density.
			float half = 3 * getResources().getDisplayMetrics().density;
			for (SeekBarSegment segment : segments) {
				// Percents add up from left to right. On a 200 px track, segments of 25 and 50
				// cover 0 to 50 and 50 to 150, and totals over 100 run past the right padding.
				float right = left + width * segment.percent / 100f;
				paint.setColor(ContextCompat.getColor(getContext(), segment.colorRes));
				canvas.drawRect(left, getHeight() / 2f - half, right, getHeight() / 2f + half, paint);
				left = right;
			}
		}
		super.onDraw(canvas);
	}
}

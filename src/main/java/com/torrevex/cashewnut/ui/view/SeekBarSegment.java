package com.torrevex.cashewnut.ui.view;

/**
 * A coloured stretch of a CustomSeekBar's track: percent of the track's length, colorRes a colour
 * resource.
 */
public final class SeekBarSegment {
	public float percent;
	public int colorRes;
}

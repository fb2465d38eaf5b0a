/*
 * Turns a Style's family, face and size into a typeface and text size kept on a private Paint.
 * Measuring uses that Paint, and bind copies the same two settings onto any drawing Paint. set
 * must be called again after a style changes, because nothing tracks the style afterwards.
 */
package com.brivarel.util;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.brivarel.engine.parser.attribute.style.Style;

/**
 * A text font taken from a {@link Style} (family, bold/italic, size in pixels), measured with its
 * own Paint and bound onto the Paint that draws.
 */
public class Font {

	private static final int DEFAULT_SIZE = 18;

	private Typeface mTypeface = Typeface.DEFAULT;
	private int mSize = DEFAULT_SIZE;
	private final Paint mPaint = new Paint();

	/**
	 * The private Paint gets the default typeface and size 18 before any style is set.
	 */
	public Font() {
		bind(mPaint);
	}

	/**
	 * Unset (99999) or non-positive sizes keep the default size of 18.
	 */
	public void set(Style style) {
		Typeface family;
		// Family 8121 is sans serif and 8122 serif; any other value gives the default family.
		switch (style.font_family) {
		case 8121:
			family = Typeface.SANS_SERIF;
			break;
		case 8122:
			family = Typeface.SERIF;
			break;
		default:
			family = Typeface.DEFAULT;
			break;
		}
		int face = Typeface.NORMAL;
		// font_style 1 is bold and 2 italic; any other value is normal.
		if (style.font_style == 1) {
			face = Typeface.BOLD;
		} else if (style.font_style == 2) {
			face = Typeface.ITALIC;
		}
		mTypeface = Typeface.create(family, face);
		// A size of 0 or 99999 gives 18; a size of 24 stays 24.
		mSize = (style.font_size > 0 && style.font_size != 99999) ? style.font_size : DEFAULT_SIZE;
		// Rebinding the private Paint makes the later measurements use the new font.
		bind(mPaint);
	}

	public void bind(Paint paint) {
		paint.setTypeface(mTypeface);
		paint.setTextSize(mSize);
	}

	/**
	 * Width in pixels, rounded up; 0 for null.
	 */
	public int stringWidth(String str) {
		if (str == null) {
			return 0;
		}
		// Rounded up, so a width of 12.2 px counts as 13.
		return (int) Math.ceil(mPaint.measureText(str));
	}

	/**
	 * Line height in pixels: descent minus ascent, rounded up. A Paint without font metrics (all 0,
	 * as on a host without real fonts) gives the text size.
	 */
	public int getHeight() {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// ascent is negative, so with ascent -14.1 and descent 3.7 the height is 17.8, rounded up
		// to 18.
		int h = (int) Math.ceil(fm.descent - fm.ascent);
		return h > 0 ? h : mSize;
	}

	/** Distance from the top of a line down to its baseline (the text size without metrics). */
	public int getBaseLineOffset() {
		int a = (int) Math.ceil(-mPaint.getFontMetrics().ascent);
		return a > 0 ? a : mSize;
	}
}

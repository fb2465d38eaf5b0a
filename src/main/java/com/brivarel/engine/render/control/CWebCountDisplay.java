/*
 * Animation subclass driven by its base class. init fixes the period, the frame count and the
 * size. setRealVisible submits the remaining frames, step advances mFrame, onComplete clears the
 * running flag, and onDraw turns mFrame/mFrames into each digit's current value. mFrame only grows
 * and is never reset, so the count plays once for each display.
 */
package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.parser.attribute.dom.CountDOM;
import com.brivarel.engine.parser.node.CWebCount;
import com.brivarel.engine.render.core.Animation;
import com.brivarel.util.Font;

/**
 * A <count> dial: once shown, every digit of the content counts up from 0 to its own value over
 * totaltime, one frame each period. Horizontal and vertical types roll each digit to the next in
 * that direction; the simple types just change it. Other characters stay as they are.
 */
public class CWebCountDisplay extends Animation {

	private String mContent;
	private Font mFont;
	private int mType;
	private int mPeriod;
	private int mFrames;
	private int mFrame;
	private boolean mIsRunning = false;

	public boolean init() {
		CountDOM dom = (CountDOM) mDocument.getDOM();
		mType = dom.type;
		// A missing period counts every 100 ms; a missing total time gives 10 frames.
		mPeriod = dom.period > 0 ? dom.period : 100;
		// Example: totalTime 1000 with period 100 gives 10 frames; a total shorter than the period
		// still gives 1 frame.
		mFrames = dom.totalTime > 0 ? Math.max(1, dom.totalTime / mPeriod) : 10;
		mContent = ((CWebCount) mDocument).getContent();
		if (mContent == null) {
			mContent = "";
		}
		mFont = new Font();
		mFont.set(mStyle);
		mFont.bind(getPaint());
		setPrefSize(mStyle.width == AUTO ? mFont.stringWidth(mContent) : mStyle.width,
				mStyle.height == AUTO ? mFont.getHeight() : mStyle.height);
		return true;
	}

	public void setRealVisible(boolean visible) {
		super.setRealVisible(visible);
		// The count runs once; hiding it pauses, showing it again goes on from the current frame.
		if (visible) {
			if (!mIsRunning && mFrame < mFrames) {
				mIsRunning = true;
				// Only the frames still to run are submitted, so resuming after a hide at frame 4
				// of 10 asks for 6.
				submit(mPeriod, mFrames - mFrame);
			}
		} else {
			mIsRunning = false;
		}
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public boolean step() {
		// Capped at mFrames, so an extra step keeps drawing the final value.
		if (mFrame < mFrames) {
			mFrame++;
		}
		return true;
	}

	public void onComplete() {
		mIsRunning = false;
	}

	public void onDraw(Canvas canvas) {
		Paint paint = getPaint();
		mFont.bind(paint);
		paint.setColor(mStyle.color);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		int h = getContentHeight();
		int base = mFont.getBaseLineOffset();
		boolean simple = mType == 8401 || mType == 8403;
		boolean vertical = mType == 8402 || mType == 8403;
		float x = 0;
		for (int i = 0; i < mContent.length(); i++) {
			char c = mContent.charAt(i);
			int w = mFont.stringWidth(String.valueOf(c));
			if (c >= '0' && c <= '9') {
				// Example: digit '7' at frame 5 of 10 is 3.5, so 3 shows with half of 4 rolling
				// in; at the last frame the value is exactly 7.
				float value = (c - '0') * (float) mFrame / mFrames;
				int digit = (int) value;
				float part = simple ? 0 : value - digit;
				canvas.save();
				canvas.clipRect(x, 0, x + w, h);
				if (vertical) {
					canvas.drawText(String.valueOf(digit), x, base - part * h, paint);
					// Two glyphs share the clipped cell: the current digit moves out by part of
					// the cell while the next moves in, and (digit + 1) % 10 wraps 9 to 0. In the
					// simple types part is 0, so the next glyph lies wholly outside the clip.
					canvas.drawText(String.valueOf((digit + 1) % 10), x, base + (1 - part) * h, paint);
				} else {
					canvas.drawText(String.valueOf(digit), x - part * w, base, paint);
					canvas.drawText(String.valueOf((digit + 1) % 10), x + (1 - part) * w, base, paint);
				}
				canvas.restore();
			} else {
				canvas.drawText(String.valueOf(c), x, base, paint);
			}
			x += w;
		}
	}
}

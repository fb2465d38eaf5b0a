/*
 * Shows one of two fixed states, chosen by the constructor flag: a looping loading indicator (nine
 * frame bitmaps drawn beside a label), or a failure message with an icon and a clickable middle
 * word in a different colour. init must run before anything else. It scales all sizes from a
 * 480-pixel reference width, loads and resizes the bitmaps, and computes the centred x positions
 * that onDraw reads. Becoming visible submits the animation with a 100 ms period, step advances
 * the frame index, and refresh repaints. In failure mode a command is forwarded to the document's
 * onClick, and release recycles whatever bitmaps were loaded.
 */
package com.brivarel.engine.render.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.render.core.Animation;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;
import com.brivarel.util.ImageUtil;
import com.brivarel.util.L;
import com.brivarel.util.OOM;

public class CWebRingAnimDisplay extends Animation implements CommandListener{
	private final static int ANIMATION_PERIOD = 100;

	private boolean mIsRunning = false;
	private boolean isAnim;

	private int mScreenWidth = 480;
	private int mImageAnimOffX;
	private int mTextY;
	private int mTextOff;
	private int mImageOffX;

	// ring anim
	private Bitmap mImageFrames[];
	private int mCurrentFrame;
	private int mloadingX;
	private String loadingString;

	// failed
	private Bitmap mFailedImage;
	private int mFailedX;
	private int mFailedX1;
	private int mFailedX2;
	private int mFailedX3;
	private String mFailedString1;
	private String mFailedString2;
	private String mFailedString3;

	private Paint paint;
	
	public CWebRingAnimDisplay(boolean isAnim) {
		super();
		this.isAnim = isAnim;
	}

	//true: ring anim
	//false: failed

	@Override
	public boolean init() {
		// fetching screen width from setting
		int tmpWidth = Settings.getScreenWidth();
		// A zero width from Settings keeps the 480 default, so the scale factor below becomes 1.
		if (tmpWidth != 0) {
			mScreenWidth = tmpWidth;
		}
		// All geometry scales linearly from the 480 reference. For example, a width of 720 gives
		// mTextY = 720*35/480 = 52 and imageSize = 60.
		mTextY = mScreenWidth * 35 / 480;
		mTextOff = mScreenWidth * 55 / 480;
		mImageAnimOffX = mScreenWidth * 5 / 480;
		mImageOffX = mScreenWidth * 11 / 480;
		int imageSize = mScreenWidth * 40 / 480;

		setPrefSize(mStyle.width, mStyle.height);
		paint = getPaint();
		paint.setTextSize(mScreenWidth * 22 / 480);
		paint.setAntiAlias(true);
		paint.setColor(0xFF333333);
		paint.setTextAlign(Paint.Align.LEFT);
		// lazy load anim

		if (isAnim) {
			mImageFrames = new Bitmap[9];

			for (int i = 0; i < mImageFrames.length; ++i) {
				try {
					// Frames are read as f01 to f09. A frame that runs out of memory is left null
					// instead of failing init, and onDraw skips null frames.
					mImageFrames[i] = ImageUtil.getBitmap("lazyload/f0" + (i+1) + ".png");
				} catch (OutOfMemoryError e) {
					OOM.collectMemory();
					mImageFrames[i] = null;
				}
			}

			loadingString = "加载中...";
			for (int i = 0; i < mImageFrames.length; ++i) {
				Bitmap tmpImage = null;
				try {
					// tmpImage keeps the unscaled bitmap so the finally block recycles it whether
					// or not resizing succeeds. A failed resize makes init return false.
					tmpImage = mImageFrames[i];
					if (mImageFrames[i] != null) {
						mImageFrames[i] = ImageUtil.resize(mImageFrames[i], imageSize, imageSize);
					}
				} catch (OutOfMemoryError e) {
					OOM.collectMemory();
					mImageFrames[i] = null;
					return false;
				} finally {
					if (tmpImage != null)
						tmpImage.recycle();
				}
			}

			// Centres the image, a 15/480 gap and the label inside the preferred width; the shift
			// by one halves the leftover. Example: width 480, image 40, gap 15, text 100 gives
			// (480 - 155) >> 1 = 162.
			mloadingX = ((int) (getPrefWidth() - (imageSize + mScreenWidth * 15 / 480 + paint.measureText(loadingString)))) >> 1;
		} else {// lazy failed bitmap

			try {
				Bitmap tmpImage = ImageUtil.getBitmap("lazyload/failed.png");
				mFailedImage = ImageUtil.resize(tmpImage, imageSize, imageSize);
				tmpImage.recycle();
			} catch (OutOfMemoryError e) {
				OOM.collectMemory();
				mFailedImage = null;
				
				return false;
			}

			mFailedString1 = "加载失败! 点击";
			mFailedString2 = "这里";
			mFailedString3 = "重新加载...";
			// Centres the icon, the gap and all three strings as one line. X1, X2 and X3 then
			// chain each string after the previous one, so the differently coloured middle word
			// sits inline.
			mFailedX = ((int) (getPrefWidth() - (mFailedImage.getWidth() + mScreenWidth * 15 / 480 + paint.measureText(mFailedString1 + mFailedString2 + mFailedString3)))) >> 1;
			mFailedX1 = mFailedX + mScreenWidth * 15 / 480 + mFailedImage.getWidth();
			mFailedX2 = (int) (mFailedX1 + paint.measureText(mFailedString1));
			mFailedX3 = (int) (mFailedX2 + paint.measureText(mFailedString2));
			
			// Only failure mode takes focus and listens for commands.
			setFocusable(true);
			setCommandListener(this);
		}

		return true;
	}

	@Override
	public void setRealVisible(boolean visible) {
		super.setRealVisible(visible);
		if (visible) {
			// The flag prevents a second submit while the animation is already running. Hiding
			// only clears the flag, and isRunning reports that flag.
			if (!mIsRunning) {
				mIsRunning = true;
				submit(ANIMATION_PERIOD, -1);
			}
		} else {
			mIsRunning = false;
		}
	}

	@Override
	public boolean isRunning() {
		return mIsRunning;
	}

	@Override
	public void onComplete() {
	}

	@Override
	public boolean step() {
		// Cycles 0 to 8, then wraps back to 0.
		if (isAnim) mCurrentFrame = ((mCurrentFrame < mImageFrames.length - 1) ? mCurrentFrame + 1 : 0);

		return true;
	}

	@Override
	public void refresh(Object data, Object param) {
		repaint();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (isAnim) {
			// When the current frame failed to load, neither the image nor the label is drawn on
			// that tick.
			if (mImageFrames[mCurrentFrame] != null) {
				canvas.drawBitmap(mImageFrames[mCurrentFrame], mloadingX, mImageAnimOffX, null);
				canvas.drawText(loadingString, mloadingX + mTextOff, mTextY, paint);

				if (L.DEBUG) {
					L.d("CWebRingAnimDisplay", "draw image: w=" + mImageFrames[mCurrentFrame].getWidth() + ", h=" + mImageFrames[mCurrentFrame].getHeight());
				}
			}
		} else {
			if (mFailedImage != null) {
				canvas.drawBitmap(mFailedImage, mFailedX, mImageOffX, null);
			}
			canvas.drawText(mFailedString1, mFailedX1, mTextY, paint);
			// The paint is shared, so the colour is restored after the middle word; otherwise the
			// last string and later draws would use the highlight colour.
			paint.setColor(0xFFFF6600);
			canvas.drawText(mFailedString2, mFailedX2, mTextY, paint);
			paint.setColor(0xFF333333);
			canvas.drawText(mFailedString3, mFailedX3, mTextY, paint);
		}
	}

	@Override
	public boolean onCommand(Command cmd, Component cmp) {
		return mDocument.onClick();
	}
	@Override
	public boolean onHold(Command cmd, Component cmp) {return false;}

	@Override
	public boolean onFocus(Command cmd, Component cmp) {return false;}
	
	@Override
	public void release() {
		// Exceptions are swallowed and logged only in debug builds. Because super.release is
		// inside the try, it is skipped if recycling throws.
		try{
			if (mImageFrames != null) {
				for (int i = 0; i < mImageFrames.length; ++i) {
					if (mImageFrames[i] != null) {
						mImageFrames[i].recycle();
						mImageFrames[i] = null;
						
					}
				}
				mImageFrames = null;
			}
			if (mFailedImage != null) {
				mFailedImage.recycle();
				mFailedImage = null;

			}
			super.release();
		}catch (Exception e) {
			if (L.DEBUG) {
				L.d("CWebRingAnimDisplay", "Exception in release CWebRingAnimDisplay");
			}
		}
	}
}

/*
 * Wraps one cached bitmap with its url and the source byte size that IconCache sums against its
 * limit. The bitmap is shared by every user and stays owned by the cache. getReflectedImage hands
 * out new bitmaps that the caller owns and gives back through releaseImage.
 */
package com.brivarel.engine.parser.iconcache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * One decoded image of the icon cache, kept under its URL with the byte size it was decoded from.
 */
public class IconCacheObject {
	private String mUrl;
	private Bitmap mImage;
	private int mContentSize;

	public IconCacheObject(String url, Bitmap image, int contentSize) {
		mUrl = url;
		mImage = image;
		mContentSize = contentSize;
	}

	public String getUrl() {
		return mUrl;
	}

	public Bitmap getImage() {
		return mImage;
	}

	/**
	 * Size in bytes of the data the image came from.
	 */
	public int getContentSize() {
		return mContentSize;
	}

	/**
	 * A new bitmap of the image scaled to width x height with its mirror below, fading out. The
	 * mirror is height / reflection tall, so 4 gives a quarter; 0 or less gives no mirror. A size
	 * of 0 or less keeps the image's own.
	 */
	public Bitmap getReflectedImage(int width, int height, int reflection) {
		if (mImage == null || mImage.isRecycled()) {
			return null;
		}
		int w = width > 0 ? width : mImage.getWidth();
		int h = height > 0 ? height : mImage.getHeight();
		// For example, height 100 and reflection 4 give a 25-pixel mirror and a 125-pixel result.
		// A reflection above the height gives 0 and no mirror.
		int rh = reflection > 0 ? h / reflection : 0;
		Bitmap scaled = Bitmap.createScaledBitmap(mImage, w, h, true);
		if (rh <= 0) {
			// When scaling hands back the cached bitmap itself, a copy is returned so the caller
			// never holds the cache's image.
			return scaled == mImage ? scaled.copy(Bitmap.Config.ARGB_8888, false) : scaled;
		}
		Bitmap result = Bitmap.createBitmap(w, h + rh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(scaled, 0, 0, null);
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		// The bottom rh rows are flipped, so the mirror begins with the row nearest the image's
		// edge.
		Bitmap mirror = Bitmap.createBitmap(scaled, 0, h - rh, w, rh, flip, false);
		canvas.drawBitmap(mirror, 0, h, null);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, h, 0, h + rh, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN keeps the mirror's pixels scaled by the gradient's alpha, 0x70 at the top fading
		// to none.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, h, w, h + rh, paint);
		mirror.recycle();
		if (scaled != mImage) {
			scaled.recycle();
		}
		return result;
	}

	/**
	 * Gives back a bitmap made by getReflectedImage; the cached image itself is never recycled.
	 */
	public void releaseImage(Bitmap image) {
		if (image != null && image != mImage && !image.isRecycled()) {
			image.recycle();
		}
	}
}

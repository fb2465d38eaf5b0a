/*
 * Loads bitmaps in two ways. getBitmap decodes a bundled asset through the context that init
 * stores. decode reads a downloaded stream into a buffer capped at a size limit, then decodes it.
 * resize scales any bitmap into a fresh ARGB_8888 copy. The static context is the only shared
 * state, and init must set it before getBitmap can use the asset manager.
 */
package com.brivarel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.InputStream;

/**
 * Bitmap helpers: bundled asset images, bounded decoding of downloaded images, and resizing.
 * OutOfMemoryError is left to the callers, which free memory and retry.
 */
public final class ImageUtil {

	private static Context mContext;

	private ImageUtil() {
	}

	/**
	 * Lets {@link #getBitmap(String)} read assets through this context (a service has no Main).
	 */
	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * Decodes an image from the assets, e.g. "notification/tit.jpg"; null when it is missing or
	 * not an image.
	 */
	public static Bitmap getBitmap(String name) {
		InputStream in = null;
		try {
			in = mContext != null ? mContext.getAssets().open(name) : File.getAssetsFile(name);
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (java.io.IOException e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the stream and decodes it. Data longer than maxSize bytes is refused with null, as is
	 * data that is not an image. The stream is left open.
	 */
	public static Bitmap decode(InputStream is, int maxSize) throws java.io.IOException {
		// One byte past maxSize is room to detect overlong data: with maxSize 4, a five-byte
		// stream fills all five slots, len becomes 5 and null is returned without reading the
		// rest.
		byte[] buf = new byte[maxSize + 1];
		int len = 0;
		int n;
		while (len < buf.length && (n = is.read(buf, len, buf.length - len)) != -1) {
			len += n;
		}
		if (len > maxSize) {
			return null;
		}
		return BitmapFactory.decodeByteArray(buf, 0, len);
	}

	/**
	 * Always a new bitmap of width x height; the source is left as it is (callers recycle it).
	 */
	public static Bitmap resize(Bitmap src, int width, int height) {
		Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dst);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// The whole source is mapped onto the whole target, so the aspect ratio is not kept:
		// 100x50 drawn to 40x40 is stretched, and the filter flag smooths the scaling.
		canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, width, height), paint);
		return dst;
	}
}

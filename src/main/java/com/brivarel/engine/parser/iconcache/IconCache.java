package com.brivarel.engine.parser.iconcache;

import android.graphics.Bitmap;

import com.brivarel.engine.base.Task;
import com.brivarel.platform.Settings;
import com.brivarel.util.File;
import com.brivarel.util.ImageUtil;
import com.brivarel.util.L;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Decoded images by URL, within Settings' icon cache limits (total bytes and count); the oldest
 * entries go first. "res://name" images come from the assets.
 */
public class IconCache {
	public static final String RES = "res://";

	private static IconCache mSingleton = null;

	private Hashtable<String, IconCacheObject> mTable = new Hashtable<String, IconCacheObject>();
	/**
	 * A hit in load does not move an entry, so eviction follows the order of adding, not of use.
	 */
	private Vector<String> mOrder = new Vector<String>();
	private int mTotalSize;

	public static synchronized IconCache getInstance() {
		if (mSingleton == null) {
			mSingleton = new IconCache();
		}
		return mSingleton;
	}

	/**
	 * The cached image of the task's URL (its data); a res:// image is read from the assets on
	 * first use. Null when the image must be downloaded.
	 */
	public synchronized IconCacheObject load(Task task) {
		Object data = task.getData();
		if (!(data instanceof String)) {
			return null;
		}
		String url = (String) data;
		IconCacheObject obj = mTable.get(url);
		if (obj == null && url.startsWith(RES)) {
			InputStream in = File.getAssetsFile(url.substring(RES.length()));
			if (in != null) {
				obj = add(url, in);
			}
		}
		return obj;
	}

	/**
	 * Decodes the stream and keeps the image under url. Null when the data is no image or larger
	 * than the whole cache.
	 */
	public synchronized IconCacheObject add(String url, InputStream in) {
		byte[] data = File.readFile(in);
		try {
			in.close();
		} catch (Exception e) {
		}
		// Rejecting data larger than the whole limit means the eviction below can always make
		// room, since an emptied cache holds 0 bytes.
		if (data == null || data.length == 0 || data.length > Settings.getMaxIconCacheSize()) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			bitmap = ImageUtil.decode(new ByteArrayInputStream(data), data.length);
		} catch (Exception e) {
			if (L.DEBUG) {
				L.d("IconCache", "decode failed " + url);
			}
		}
		if (bitmap == null) {
			return null;
		}
		IconCacheObject obj = new IconCacheObject(url, bitmap, data.length);
		// Dropping any old entry for this url first keeps its bytes and its slot from being
		// counted twice.
		remove(url);
		// For example, with a 1000-byte limit, 900 bytes held and 300 new, the oldest entries go
		// until 700 or fewer remain. With a count limit of 20 and 20 held, one goes so the new
		// entry is the twentieth.
		while (!mOrder.isEmpty() && (mTotalSize + data.length > Settings.getMaxIconCacheSize()
				|| mOrder.size() >= Settings.getMaxIconCacheUnitCount())) {
			remove(mOrder.firstElement());
		}
		mTable.put(url, obj);
		mOrder.addElement(url);
		mTotalSize += data.length;
		return obj;
	}

	private void remove(String url) {
		IconCacheObject old = mTable.remove(url);
		if (old != null) {
			mOrder.removeElement(url);
			mTotalSize -= old.getContentSize();
		}
	}
}

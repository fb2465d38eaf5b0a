/*
 * Keeps an index of cached HTTP responses keyed by URL, with each entry's bytes in its own file
 * under a cache directory and the index saved as a table through RMSManager. init builds the
 * singleton in a fixed order: it prepares the directory, reads limits from Settings, loads the
 * saved table (falling back to a backup), reconciles it with the files on disk, then seeds bundled
 * assets if nothing survived. One map holds two kinds of entry: URLs in mStamps are evictable,
 * ordered most-recent-first and counted in mTotalFileSize, while URLs in mLocalRes are embedded
 * resources that discard never evicts and that add does not count. check serves an IOTask from the
 * cache, the add, get and remove methods change shared state under cachelock, and onPause writes
 * the table so the next init can restore it.
 */
package com.brivarel.engine.io.httpcache;

import com.brivarel.engine.io.IOTask;
import com.brivarel.engine.io.core.IOEncoder;
import com.brivarel.engine.io.core.IOProtocol;
import com.brivarel.platform.Settings;
import com.brivarel.util.File;
import com.brivarel.util.L;
import com.brivarel.util.RMSManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HttpCache {
	private static final String mTag = "HttpCache";
	private static HttpCache mSingleton = null;
	private static final Object cachelock = new Object();
	private static Hashtable<String, HttpCacheObject> mCache = null;
	/**
	 * Index 0 is the most recently used URL; discard evicts lastElement, so the tail is the least
	 * recently used.
	 */
	private static Vector<String> mStamps = null;
	private static Vector<String> mLocalRes = null;
	private static long mHits = 0, mMisses = 0;
	/**
	 * These defaults are replaced in init; mTotalFileSize sums content lengths of mStamps entries
	 * only.
	 */
	private static int mMaxFileCount = 100, mMaxSingleFileSize = 1024 * 1024, mMaxTotalFileSize = 0, mTotalFileSize = 0;
	/**
	 * Written as the last four bytes of every saved table and checked by verifyData before a table
	 * is parsed.
	 */
	private static final int IDENTIFICATION = 0xfaceecaf;
	private static String mCacheDir = null;

	private HttpCache() {}
	
	/**
	 * init runs at most once here; a failure is only logged, and because init assigns mSingleton
	 * before anything can throw, the instance is still returned and init is not retried.
	 */
	public static final synchronized HttpCache getInstance() {
		if (mSingleton == null) {
			if (!init() && L.ERROR)
				L.e(mTag, "Failed to init itself");
		}
		return mSingleton;
	}
	
	public static synchronized boolean init() {
		if (mSingleton == null) {
			try {
				mSingleton = new HttpCache();
				// The directory must exist before validateTables lists it.
				mSingleton.validateDirectory();
				mHits = 0;
				mMisses = 0;
				mTotalFileSize = 0;
				mMaxFileCount = Settings.getMaxCacheItemSize();
				mMaxTotalFileSize = Settings.getMaxCacheSize();
				mMaxSingleFileSize = Settings.getMaxCacheUnitSize();
				// The three limits also size the initial map and stamp list.
				mCache = new Hashtable<String, HttpCacheObject>(mMaxFileCount);
				mStamps = new Vector<String>(mMaxFileCount);
				mLocalRes = new Vector<String>();
				// Order matters: validateTables reconciles what loadTables read, and
				// loadLocalCache only seeds when the map is still empty afterwards.
				mSingleton.loadTables();
				mSingleton.validateTables();
				mSingleton.loadLocalCache();
				if (mCache == null || mStamps == null) return false;
			} catch(Exception e) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Loads the bundled images listed in the assets cache file as embedded resources.
	 */
	private void loadLocalCache(){
		// Seeding happens only when no saved entry survived loading and validation.
		if(mCache.isEmpty()){
    		InputStream in = File.getAssetsFile(Settings.getCachefile());
			if (in != null) {
				Vector data = File.getProperties(in);
				if (data != null) {
					try {
						// The properties vector alternates name and URL, so it is read in pairs;
						// for example, five elements give two pairs and the odd last one is
						// ignored.
						int max = data.size() >> 1;
						for (int i = 0; i < max; i++) {
							String name = (String)data.elementAt(i * 2);
							String url = (String)data.elementAt(i * 2 + 1);
							if(url!=null&&name!=null)
								addLocalCache(url, name);
						}
					} catch(Exception e) {
					} finally {
						try {
							if(in!=null)
								in.close();
						} catch(Exception e) {}
					}
				}
			}
		}
	}
	private void addLocalCache(String url,String name){
		// The asset is read fully into memory before the stream is closed; a missing asset yields
		// no entry.
		InputStream in =File.getAssetsFile("localcache/"+name);
		byte[] data = File.readFile(in);
		try {
			if(in!=null){
				in.close();
			}
		} catch(Exception e) {
		}
		if (data != null) {
			HttpCacheObject co = new HttpCacheObject(url);
			// Bundled entries are stored plain, with no compression or encoding, and expire
			// Settings.getLocalexpired() milliseconds after loading.
			co.setCompressType(0);
			co.setContentLength(data.length);
			co.setContentType("image/*");
			co.setData(data);
			co.setEncoded(false);
			co.setExpireTime(System.currentTimeMillis() + Settings.getLocalexpired());
			// Routed to mLocalRes, so the entry bypasses the eviction loop and the total-size
			// count.
			addEmbedResource(url,	co);
		}
	}
	public static synchronized void onPause() {
		// Persisting on pause is what lets loadTables restore the index on the next start.
		if (mSingleton != null) mSingleton.saveTables();
	}
	
	private void validateDirectory() {
		String dir = Settings.getProgramRootDir();
		// mCacheDir is set only when the root directory call returns 0; otherwise it stays null.
		if (File.createDir(dir) == 0) {
			mCacheDir = dir + "cache/";
			if (File.createDir(mCacheDir) != 0) {
				if (L.ERROR)
					L.e(mTag, "failed to create CACHE dir " + mCacheDir);
			}
		} else {
			if (L.ERROR)
				L.e(mTag, "failed to create ROOT dir " + dir);
		}
	}
	
	private void validateTables() {
		// Each listed file is marked by nulling its slot when a map entry refers to it; entries
		// without a matching file are deleted, and the files still unmarked afterwards are orphans
		// and are deleted too.
		String[] fNameList = File.listDir(mCacheDir);
		if (fNameList != null) {
			int i = 0;
			Hashtable<String, Integer> fNameTable = new Hashtable<String, Integer>();
			for (i = 0; i < fNameList.length; i++) {
				// Keys are full paths so they compare directly with getFileName.
				fNameTable.put(mCacheDir + fNameList[i], new Integer(i));
			}
			Enumeration<String> keys = mCache.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				HttpCacheObject hco = mCache.get(key);
				String fname = hco.getFileName();
				if (fname != null && fNameTable.containsKey(fname)) {
					Integer index = fNameTable.get(fname);
					fNameList[index.intValue()] = null;
				} else {
					if (L.INFO)
						L.i(mTag, "removed invalid cache object: " + hco);
					hco.deleteFile();
					remove(hco);
				}
			}
			for (i = 0; i < fNameList.length; i++) {
				String fname = fNameList[i];
				if (fname != null) {
					fname = mCacheDir + fname;
					if (L.INFO)
						L.i(mTag, "deleted unused cache file: " + fname);
					File.deleteFile(fname);
				}
			}
			fNameList = null;
		} else {
			// If the directory cannot be listed, the files and the tables are both wiped.
			clear();
		}
	}
	
	/**
	 * Only drops references; it does not save tables, so onPause must run first if the index
	 * should persist.
	 */
	public static void exit() {
		if(mSingleton != null) {
			mCache = null;
			mStamps = null;
			mLocalRes = null;
			mSingleton = null;
		}
	}

	/**
	 * task.getData() must hold the URL key. Returns true only when the task now carries cached
	 * content: decoded through the protocol's encoder if one is enabled, otherwise as a raw
	 * ByteArrayInputStream. An unreadable or undecodable entry is removed from the index.
	 */
	public boolean check(IOTask task) {
		boolean isLoaded = false;
		String key = (String)task.getData();
		HttpCacheObject cache = get(key);
		if (cache != null && !cache.isExpired()) {
			byte[] data = cache.loadFile();
			if (data == null) {
				remove(cache);
				if (L.DEBUG)
					L.d(mTag, "failed to load cached data for " + key);
			} else {
				if (L.DEBUG)
					L.d(mTag, "loaded cache data directly for " + key + ", size = " + data.length + " " + (int)data[0]);
				IOProtocol protocol = task.getProtocol();
				if (protocol != null && protocol.isEncoderEnabled()) {
					IOEncoder decoder = protocol.getEncoder();
					task.setData(data);
					task.setEncoded(cache.isEncoded());
					task.setCompressType(cache.getCompressType());
					if (decoder.decode(task)) {
						task.setType(cache.getContentType());
						isLoaded = true;
					} else {
						remove(cache);
						if (L.DEBUG)
							L.d(mTag, "failed to decode data from " + key);
						// Restores the URL so the task can still be fetched normally after a
						// decode failure.
						task.setData(key);
					}
				} else {
					task.setData(new ByteArrayInputStream(data));
					task.setType(cache.getContentType());
					isLoaded = true;
				}
			}
		}
		return isLoaded;
	}
	
	/**
	 * A hit also calls touch, moving an evictable URL to the front of mStamps.
	 */
	public HttpCacheObject get(String url) {
		HttpCacheObject hco = null;
		if (url != null) {
			synchronized (cachelock) {
				hco = mCache.get(url);
				if (hco != null) {
					mHits++;
					touch(url);
					if (L.DEBUG)
						L.d(mTag, "hit " + hco);
				} else {
					mMisses++;
					if (L.DEBUG)
						L.d(mTag, "miss " + url);
				}
			}
		}
		return hco;
	}
	
	public void add(String url, HttpCacheObject hco) {
		add(url, hco, mStamps);
	}
	
	public void addEmbedResource(String url, HttpCacheObject hco) {
		add(url, hco, mLocalRes);
	}
	
	private void add(String url, HttpCacheObject hco, Vector<String> index) {
		if (url != null && hco != null && mCache != null) {
			int newDataSize = hco.getContentLength();
			// Oversized content is rejected before anything is written to disk.
			if (newDataSize > mMaxSingleFileSize) {
				if (L.DEBUG)
					L.d(mTag, "failed to add " + hco + ", size too large");
			} else if (!hco.saveFile()) {
				if (L.DEBUG)
					L.d(mTag, "failed to add " + hco + ", failed to save");
			} else {
				synchronized (cachelock) {
					HttpCacheObject oldCacheObject = mCache.get(url);
					if (oldCacheObject != null) {
						// The new entry takes the old one's place in the size count and on disk.
						if (mLocalRes.indexOf(url) == -1) mTotalFileSize += newDataSize - oldCacheObject.getContentLength();
						oldCacheObject.deleteFile();
						mCache.remove(url);
						mCache.put(url, hco);
						touch(url);
					} else {
						if (index == null || index == mStamps) {
							// Evicts from the tail until there is room. For example, with a limit
							// of 1000, a total of 900 and a new entry of 200, entries are
							// discarded until the total is below 800, because the test uses >=.
							// The entry count is also kept below mMaxFileCount.
							while(mTotalFileSize + newDataSize >= mMaxTotalFileSize || mCache.size() >= mMaxFileCount) {
								int freedSize = discard();
								// discard gives -1 when mStamps is empty, -2 for a null key and 0
								// when the key is missing from the map or its entry has length 0;
								// any of these abandons the add.
								if (freedSize <= 0) {
									if (L.DEBUG)
										L.d(mTag, "failed to add " + hco + ", no free space");
									return;
								} else {
									mTotalFileSize -= freedSize;
								}
							}
							mTotalFileSize += hco.getContentLength();
							mStamps.insertElementAt(url, 0);
						} else {
							mLocalRes.insertElementAt(url, 0);
							// Embedded entries get their URL set here, since the evictable path
							// does not set it.
							hco.setUrl(url);
						}
						mCache.put(url, hco);
						if (L.DEBUG)
							L.d(mTag, "add " + hco);
					}
					hco.generateSaveInfo();
				}
			}
		}
	}
	
	/**
	 * Subtracts the size only when the URL was in mStamps, because embedded entries were never
	 * counted. The entry's file is not deleted here.
	 */
	public boolean remove(HttpCacheObject hco) {
		if (hco != null) {
			synchronized (cachelock) {
				String key = hco.getUrl();
				if (key != null) {
					if (!mStamps.removeElement(key)) {
						mLocalRes.removeElement(key);
					} else {
						mTotalFileSize -= hco.getContentLength();
					}
					if (mCache.remove(key) == null) {
						if (L.DEBUG)
							L.d(mTag, "failed to remove " + hco);
					} else {
						if (L.DEBUG)
							L.d(mTag, "remove " + hco);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean clear() {
		long begin = System.currentTimeMillis();
		String dirName = mCacheDir;
		synchronized (cachelock) {
			// Recreating the directory keeps later saves working after the wipe.
			File.deleteDir(dirName);
			File.createDir(dirName);
			if (mCache != null) mCache.clear();
			if (mStamps != null) mStamps.clear();
			if (mLocalRes != null) mLocalRes.clear();
			mHits = 0;
			mMisses = 0;
			mTotalFileSize = 0;
		}
		// Reported in whole seconds by integer division; 1500 ms prints as 1.
		long elapsed = System.currentTimeMillis() - begin;
		if (L.DEBUG)
			L.d(mTag, "clear all data & files, cost " + (elapsed / 1000) + " seconds");
		return true;
	}
	
	/**
	 * Called from add while cachelock is held; the return value is the number of bytes freed, or a
	 * code of zero or below that tells the caller to stop.
	 */
	private int discard() {
		int result = -1;
		if (mStamps != null && mCache != null && mStamps.size() > 0) {
			Object key = mStamps.lastElement();
			if (key == null) {
				result = -2;
			} else {
				mStamps.removeElement(key);
				HttpCacheObject hco = null;
				if (mCache.containsKey(key)) {
					hco = mCache.get(key);
					mCache.remove(key);
					hco.deleteFile();
					if (L.DEBUG)
						L.d(mTag, "discard " + hco);
				}
				result = hco != null ? hco.getContentLength() : 0;
			}
		}
		return result;
	}
	
	/**
	 * Embedded resources keep their position; only evictable URLs move to the front.
	 */
	private void touch(String url) {
		if (mLocalRes == null || mLocalRes.indexOf(url) == -1) {
			mStamps.removeElement(url);
			mStamps.insertElementAt(url, 0);
		}
		if (L.DEBUG)
			L.d(mTag, "touch " + url);
	}
	
	public long getHits() {
		return mHits;
	}
	
	public long getMisses() {
		return mMisses;
	}
	
	public void showStatistics() {
		if (mCache == null) {
			if (L.INFO)
				L.i(mTag, "cache not initialized");
		} else {
			if (L.INFO)
				L.i(mTag, "cache statistics: Hit = " + mHits + ", Miss = " + mMisses + ", Units = " + mCache.size());
		}
	}
	
	/**
	 * A table that passes verifyData is copied to the backup slot before parsing; otherwise the
	 * backup is tried. Layout: count, that many evictable records, count, that many embedded
	 * records, then the trailer.
	 */
	private boolean loadTables() {
		byte[] cacheData = loadFile(RMSManager.INDEX_CACHE);
		if (cacheData != null) {
			if (L.DEBUG)
				L.d(mTag, "cache table loaded; backup them");
			RMSManager.set(RMSManager.INDEX_CACHE_BACKUP, cacheData);
			RMSManager.save(RMSManager.INDEX_CACHE_BACKUP);
		} else {
			if (L.WARN)
				L.w(mTag, "failed to load cache table; restore backup");
			cacheData = loadFile(RMSManager.INDEX_CACHE_BACKUP);
			if (cacheData == null) {
				if (L.ERROR)
					L.e(mTag, "failed to load backup; return");
				return false;
			}
		}
		
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(cacheData);
			dis = new DataInputStream(bais);
			int count = dis.readInt(), i = 0;
			if (L.DEBUG)
				L.d(mTag, "start parsing cache table, including " + count + " units");
			HttpCacheObject hco = null;
			// A record that fails to load is skipped, and the loop goes on reading from the same
			// stream.
			for (i = 0; i < count; i++) {
				hco = new HttpCacheObject();
				if (hco.load(dis)) {
					mCache.put(hco.getUrl(), hco);
					// Records were saved most-recent-first, so appending keeps the saved LRU
					// order.
					mStamps.addElement(hco.getUrl());
					mTotalFileSize += hco.getContentLength();
					if (L.DEBUG)
						L.d(mTag, "parsed [" + i + "] " + hco);
				} else {
					if (L.WARN)
						L.w(mTag, "failed to parse [" + i + "] " + hco);
				}
			}
			count = dis.readInt();
			if (L.DEBUG)
				L.d(mTag, "start parsing embedded resources, including " + count + " units");
			for (i = 0; i < count; i++) {
				hco = new HttpCacheObject();
				if (hco.load(dis)) {
					mCache.put(hco.getUrl(), hco);
					mLocalRes.addElement(hco.getUrl());
					if (L.DEBUG)
						L.d(mTag, "parsed [" + i + "] " + hco);
				} else {
					if (L.WARN)
						L.w(mTag, "failed to parse [" + i + "] " + hco);
				}
			}
		} catch (Exception e) {
			if (L.ERROR)
				L.e(mTag, "exception in loading cache table", e);
			// Any parse exception leaves the index fully empty, with no partial table.
			mCache.clear();
			mLocalRes.removeAllElements();
			mStamps.removeAllElements();
			mTotalFileSize = 0;
			return false;
		} finally {
			cacheData = null;
			try {
				if (dis != null) dis.close();
			} catch (Exception ignored) { }
			try {
				if (bais != null) bais.close();
			} catch (Exception ignored) { }
		}
		return true;
	}
	
	/**
	 * Returns null when the slot is missing, shorter than four bytes or lacks the trailer.
	 */
	private byte[] loadFile(int fileRMSIndex) {
		byte[] result = RMSManager.get(fileRMSIndex);
		if (!verifyData(result)) {
			if (L.DEBUG)
				L.d(mTag, "found invalid TABLE DATA in loading");
			result = null;
		}
		return result;
	}
	
	/**
	 * Rebuilds the last four bytes as a big-endian int, the byte order DataOutputStream.writeInt
	 * uses; bytes 01 02 03 04 give 0x01020304.
	 */
	private boolean verifyData(byte[] data) {
		if (data == null || data.length < 4)
			return false;
		
		int identification = 0;
		for (int i = 0; i < 4; i++) {
			identification <<= 8;
			identification |= data[data.length - 4 + i] & 0xff;
		}
		return (identification == IDENTIFICATION);
	}
	
	private boolean saveTables() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// Both lists are written under the lock so the counts match the records that follow
			// them.
			synchronized (cachelock) {
				int count = mStamps.size(), i = 0;
				HttpCacheObject hco = null;
				if (L.DEBUG)
					L.d(mTag, "save cache table, including " + count + " units");
				dos.writeInt(count);
				for (i = 0; i < count; i++) {
					Object key = mStamps.elementAt(i);
					hco = mCache.get(key);
					if (hco.save(dos)) {
						if (L.DEBUG)
							L.d(mTag, "saved [" + i + "] " + hco);
					} else {
						if (L.WARN)
							L.w(mTag, "failed to save [" + i + "] " + hco);
					}
				}
				count = mLocalRes.size();
				if (L.DEBUG)
					L.d(mTag, "save embedded resources, including " + count + " units");
				dos.writeInt(count);
				for (i = 0; i < count; i++) {
					Object key = mLocalRes.elementAt(i);
					hco = mCache.get(key);
					if (hco.save(dos)) {
						if (L.DEBUG)
							L.d(mTag, "saved [" + i + "] " + hco);
					} else {
						if (L.WARN)
							L.w(mTag, "failed to save [" + i + "] " + hco);
					}
				}
			}
			// The trailer is written last so verifyData can reject a truncated table.
			dos.writeInt(IDENTIFICATION);
			byte[] data = baos.toByteArray();
			RMSManager.set(RMSManager.INDEX_CACHE, data);
			RMSManager.save(RMSManager.INDEX_CACHE);
			if (L.DEBUG)
				L.d(mTag, "write tables to file system, size = " + data.length);
			return true;
		} catch (Exception e) {
			if (L.ERROR)
				L.e(mTag, "exception in saving tables", e);
		} finally {
			try {
				if (dos != null) dos.close();
			} catch (Exception ignored) { }
			try {
				if (baos != null) baos.close();
			} catch (Exception ignored) { }
		}
		return false;
	}
}

/*
 * Caches up to ten records in memory and maps routes 1 to 10 onto RMS indices 0 to 9, so
 * INDEX_CACHE lives in RMS record 0. init loads every record once. set and clear only change the
 * cache and mark the slot, and nothing reaches storage until save, save(route) or exit writes the
 * marked slots. init, directly or through getInstance, must run before set or save, because their
 * lock is created there.
 */
package com.brivarel.util;

public class RMSManager {

	private static RMSManager mInstance = null;
	// 路由表
	public static final int INDEX_CACHE = 1;// 引擎缓存索引
	public static final int INDEX_CACHE_BACKUP = 2;// 引擎缓存备份索引
	public static final int INDEX_AUTOSAVE = 3;// 自动保存索引
	public static final int INDEX_NETWORK_SETTING = 4;// 网络设置索引
	public static final int INDEX_FAVORITES = 5;// 存放书签的索引
	public static final int INDEX_HISTORY = 6; // 存放历史记录的索引
	public static final int INDEX_USERINFO = 7;// 存放登录信息的索引
	public static final int INDEX_CAPTURE = 8;// 抓拍数据
	public static final int INDEX_CAPTURE_BACKUP = 9;// 抓拍数据的备份
	/**
	 * Size of both arrays; valid routes run from 1 to MAX_INDEX.
	 */
	private static final int MAX_INDEX = 10;
	private static Object mLock;
	
	private static Object[] mRMSDataArray;
	
	/**
	 * Slots marked CHANGED are the ones save still has to write.
	 */
	private static boolean[] mRMSStatusArray;
	
	private static final boolean CHANGED = true;
	private static final boolean UNCHANGED = false;
	/**
	 * Raised on each set call and lowered for each slot written; save skips its scan while this is
	 * zero.
	 */
	private static int mChanges = 0;

	private RMSManager(){}
	
	public static synchronized RMSManager getInstance() {
		if (mInstance == null)
			init();
		return mInstance;
	}

	public static synchronized boolean init() {
		if (mInstance == null) {
			mInstance = new RMSManager();
			mLock = new Object();
			mRMSDataArray = new Object[MAX_INDEX];
			mRMSStatusArray = new boolean[MAX_INDEX];
			mChanges = 0;
			// 初始化内存数据
			for (int i = 1; i <= MAX_INDEX; ++i) {
				mRMSDataArray[i - 1] = RMS.readRecord(i - 1);
			}
		}
		return true;
	}
	
	public static synchronized void exit() {
		save();
		mInstance = null;
	}
	
	public static void set(int route, byte[] data) {
		if (route > MAX_INDEX || route < 1)
			return;

		synchronized (mLock) {
			mRMSDataArray[route - 1] = data;
			mRMSStatusArray[route - 1] = CHANGED;
			++mChanges;
		}
	}

	/**
	 * Reads the cache without taking mLock and returns the stored array itself, so changing its
	 * bytes alters the cache without marking the slot changed.
	 */
	public static byte[] get(int route) {
		if (route > MAX_INDEX || route < 1) {
			return null;
		}
		return (byte[]) mRMSDataArray[route - 1];
	}
	
	public static void clear(int route) {
		set(route, null);
	}

	public static int save() {
		if (mChanges > 0)
			synchronized (mLock) {
				for (int i = 0; i < mRMSStatusArray.length; ++i) {
					if (mRMSStatusArray[i] == CHANGED) {
						// A null entry, as left by clear, removes the record in RMS.writeStore.
						RMS.writeStore(i, (byte[]) mRMSDataArray[i]);
						mRMSStatusArray[i] = UNCHANGED;
						--mChanges;
					}
				}
			}
		return 0;
	}

	/**
	 * Returns -3 for a route out of range and 0 otherwise, including when the slot had no pending
	 * change. The route is turned into its storage index before writing.
	 */
	public static int save(int index) {
		if (index > MAX_INDEX || index < 1)
			return -3;
		synchronized (mLock) {
			int arrIndex = index - 1;
			if (!mRMSStatusArray[arrIndex]) return 0;

			RMS.writeStore(arrIndex, (byte[]) mRMSDataArray[arrIndex]);
			mRMSStatusArray[arrIndex] = UNCHANGED;
			--mChanges;
		}
		return 0;
	}
}

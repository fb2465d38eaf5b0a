/*
 * Keeps numbered byte records as private app files whose name is RMSNAME followed by the index.
 * Each call opens, uses and closes its own file, and reads, writes and appends run in methods
 * synchronized on the class so they do not interleave. The Context comes from Main when it exists
 * and otherwise from serviceContext, which must be set before records are used without Main.
 */
package com.brivarel.util;

import android.content.Context;

import com.brivarel.entry.Main;
import com.brivarel.platform.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 记录管理系统 数据缓存操作
 */
public class RMS {
	/** This stores the name of the record store */
	private static String RMSNAME = Settings.getRmsNamePrefix();
	private static final String mTag = "RMS";
	/** A service's context, through which the records are kept while Main has not started. */
	public static Context serviceContext;

	private static Context app() {
		return Main.getInstance() != null ? Main.getInstance() : serviceContext;
	}

	public static boolean writeStore(int index, byte[] data) {
		// A null record, as RMSManager.clear leaves it, is removed from storage.
		if (index >= 0 && data == null) return app().deleteFile(RMSNAME + index);
		return (index >= 0 && data != null) ? writeStore(index, data, 0, data.length)
				: false;
	}

	public synchronized static boolean writeStore(int index, byte[] data,
			int offset, int length) {
		// length is a byte count from offset, so an empty array writes an empty record.
		if (index < 0 || data == null || offset > data.length - length) return false;

		if (L.DEBUG) {
			L.d(mTag, "RECORD [" + index + "]: save data " + data.length
					+ " bytes");
		}
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing record. True is returned only after the whole
			// slice is written and flushed; an exception is logged and gives false.
			Context app = app();
			fos = app.openFileOutput(RMSNAME + index, Context.MODE_PRIVATE);
			fos.write(data, offset, length);
			fos.flush();
			return true;
		} catch (Exception e) {
			if (L.ERROR) {
				L.e(mTag, "RECORD [" + index + "]: exception in writing data", e);
			}
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the full record, or null for a negative index, a missing file or any read error. The
	 * buffer is sized from available() and filled by a single read call.
	 */
	public static synchronized byte[] readRecord(int index) {
		if (index < 0) return null;

		byte[] buffer = null;
		FileInputStream fis = null;
		try {
			Context app = app();
			fis = app.openFileInput(RMSNAME + index);
			int len = fis.available();
			buffer = new byte[len];
			fis.read(buffer);
			if (L.DEBUG) {
				L.d(mTag, "RECORD [" + index + "]: read data " + buffer.length + " bytes");
			}
			return buffer;
		} catch (Exception e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Copies the whole record into buffer at offset. A missing record (null) or one longer than
	 * the room after offset makes arraycopy throw; that is swallowed, buffer is left unchanged and
	 * the caller gets no signal.
	 */
	public static void readRecord(int index, byte[] buffer, int offset) {
		if (index < 0 || buffer == null || offset >= buffer.length) return;
		byte[] data = readRecord(index);
		try {
			System.arraycopy(data, 0, buffer, offset, data.length);
		} catch (Exception e) {
		}
	}

	public synchronized static boolean appendStore(int index, byte[] data) {
		return (index >= 0 && data != null) ? appendStore(index, data, 0, data.length)
				: false;
	}

	public synchronized static boolean appendStore(int index, byte[] data, int offset,
			int length) {
		// Rejects slices past the end. With 10 bytes, offset 4 and length 6 passes (4 > 4 is
		// false), while length 7 fails (4 > 3).
		if (index < 0 || data == null || offset > data.length - length) {
			return false;
		}
		if (L.DEBUG) {
			L.d(mTag, "RECORD [" + index + "]: append data " + length + " bytes");
		}

		FileOutputStream fos = null;
		try {
			Context app = app();
			// MODE_APPEND adds to the end of the existing record file and creates the file if it
			// is absent.
			fos = app.openFileOutput(RMSNAME + index, Context.MODE_APPEND);
			fos.write(data, offset, length);
			fos.flush();
			return true;
		} catch (Exception e) {
			if (L.ERROR) {
				L.e(mTag, "RECORD [" + index + "]: exception in appending data", e);
			}
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

}

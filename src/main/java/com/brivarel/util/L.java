/*
 * Wraps android.util.Log with one method per level. The flags are compile-time constants, so code
 * guarded by if (L.DEBUG) is dropped by the compiler, while the methods themselves always log.
 */
package com.brivarel.util;

import android.util.Log;

/**
 * Debug logging through android.util.Log. Callers test the level flags first, so a switched-off
 * level costs nothing.
 */
public final class L {

	public static final boolean DEBUG = false;
	public static final boolean INFO = true;
	public static final boolean WARN = true;
	public static final boolean ERROR = true;

	private L() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}

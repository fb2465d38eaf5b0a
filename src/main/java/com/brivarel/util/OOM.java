/*
 * Runs a collection, then pending finalizers, then a second collection to reclaim what the
 * finalizers released.
 */
package com.brivarel.util;

/**
 * Out-of-memory recovery: callers catch OutOfMemoryError, free what they can and call
 * {@link #collectMemory()} before trying once more.
 */
public final class OOM {

	private OOM() {
	}

	public static void collectMemory() {
		System.gc();
		System.runFinalization();
		System.gc();
	}
}

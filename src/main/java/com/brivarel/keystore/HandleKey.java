/*
 * Holds one constant string behind a static getter. The private constructor stops anyone making an
 * instance.
 */
package com.brivarel.keystore;

/**
 * Holds the built-in key of the shop protocol and the packed {@code .dat} files: the page key that
 * {@link com.brivarel.util.CryptUtil} turns into its cipher key.
 */
public final class HandleKey {

	private static final String PAGE_KEY = "brivarel.page.key.2010";

	private HandleKey() {
	}

	public static String getPageKey() {
		return PAGE_KEY;
	}
}

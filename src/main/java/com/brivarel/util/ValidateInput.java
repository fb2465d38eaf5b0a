/*
 * Each rule is a standalone static check on one field value, and the patterns go through
 * String.matches, which must cover the whole value. The format rules pass blanks through isBlank,
 * which, unlike isEmpty, does not trim. So "  " counts as empty for notNull but still has to match
 * the format.
 */
package com.brivarel.util;

/**
 * Input rules of form fields. {@link #isEmpty(String)} is the "notNull" rule; the format rules
 * accept an empty value (null or ""), since a field is required only through notNull.
 */
public final class ValidateInput {

	/** Character classes of {@link #isValidate(String, int)}. */
	private static final int CHINESE = 1;
	/**
	 * The classes are powers of two so a mask combines them with |; callers outside pass the
	 * numbers, e.g. 6 for ENGLISH and NUMBER.
	 */
	private static final int ENGLISH = 2;
	private static final int NUMBER = 4;
	private static final int SYMBOL = 8;

	private ValidateInput() {
	}

	/** Null, or nothing but white space. */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * True when every character belongs to one of the classes in the mask: CHINESE (CJK
	 * ideographs), ENGLISH (a-z, A-Z), NUMBER (0-9), SYMBOL (anything else but white space).
	 */
	public static boolean isValidate(String value, int conditions) {
		if (value == null) {
			return true;
		}
		// An empty value also passes, since no character is checked, and white space fails under
		// any mask. Example: mask 6 accepts "ab12" but not "ab-1", because '-' is SYMBOL.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			int cls;
			// Only U+4E00 to U+9FA5; ideographs outside this range, and letters of other scripts,
			// count as SYMBOL.
			if (c >= '\u4e00' && c <= '\u9fa5') {
				cls = CHINESE;
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				cls = ENGLISH;
			} else if (c >= '0' && c <= '9') {
				cls = NUMBER;
			} else if (Character.isWhitespace(c)) {
				return false;
			} else {
				cls = SYMBOL;
			}
			if ((conditions & cls) == 0) {
				return false;
			}
		}
		return true;
	}

	/** yyyy-MM-dd or yyyy/MM/dd, a real calendar day (month and day may have one digit). */
	public static boolean isDate(String value) {
		if (isBlank(value)) {
			return true;
		}
		// The backreference forces both separators to be the same, so mixing '-' and '/' fails.
		if (!value.matches("\\d{4}([-/])\\d{1,2}\\1\\d{1,2}")) {
			return false;
		}
		String[] p = value.split("[-/]");
		int y = Integer.parseInt(p[0]);
		int m = Integer.parseInt(p[1]);
		int d = Integer.parseInt(p[2]);
		if (m < 1 || m > 12 || d < 1) {
			return false;
		}
		int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		// Years divisible by 100 are leap only when also divisible by 400, so day 29 of month 2
		// passes in year 2000 but not in 1900.
		boolean leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
		return d <= (m == 2 && leap ? 29 : days[m - 1]);
	}

	/** HH:mm or HH:mm:ss, 00:00 to 23:59:59. */
	public static boolean isTime(String value) {
		// [01]?\d allows a one-digit hour such as "9:05".
		return isBlank(value) || value.matches("([01]?\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?");
	}

	public static boolean isEmail(String value) {
		// \w means ASCII letters, digits and '_'; the domain part needs at least one dot.
		return isBlank(value) || value.matches("[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
	}

	/** Dotted IPv4, each part 0 to 255. */
	public static boolean isIpAddress(String value) {
		return isBlank(value) || value.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	/** 11-digit mobile number starting 13 to 19, optionally after +86 or 86. */
	public static boolean isMobileNum(String value) {
		return isBlank(value) || value.matches("(\\+?86)?1[3-9]\\d{9}");
	}

	/** Six-digit postal code. */
	public static boolean isPostalCode(String value) {
		return isBlank(value) || value.matches("\\d{6}");
	}

	/** Fixed line: optional area code 0xx(x) with an optional '-', 7 or 8 digits, optional extension. */
	public static boolean isTelephoneNum(String value) {
		return isBlank(value) || value.matches("(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,4})?");
	}

	/** http, https or ftp URL with a host. */
	public static boolean isURL(String value) {
		return isBlank(value) || value.matches("(?i)(https?|ftp)://[A-Za-z0-9.-]+(:\\d+)?([/?#]\\S*)?");
	}

	private static boolean isBlank(String value) {
		return value == null || value.length() == 0;
	}
}

/*
 * Works on plain strings with no URL library. processUrl normalises and percent-encodes a typed
 * URL, handleRelURL resolves a link against a page URL, getDomain takes the last two host labels,
 * and generateFileName numbers repeated downloads. The URL methods share authorityEnd and
 * indexOfAny to find where the host ends and the path, query or fragment begins. format and
 * formatLine break text by calling fit repeatedly, which measures growing substrings with
 * Font.stringWidth.
 */
package com.brivarel.util;

import java.util.Vector;

/**
 * String helpers: URL checking and resolving, file names for repeated downloads, and breaking text
 * into lines that fit a width in a {@link Font}.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Trims the URL, puts "http://" before one without a scheme and percent-encodes (UTF-8) what
	 * may not stand in a URL: spaces, control and non-ASCII characters, and with strict also
	 * {@code " < > \ ^ ` { | }}. Returns null for an empty URL or one without a host.
	 */
	public static String processUrl(String url, boolean strict) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		if (url.length() == 0) {
			return null;
		}
		int n = url.indexOf("://");
		if (n == -1) {
			url = "http://" + url;
			n = 4;
		}
		int hostEnd = authorityEnd(url, n + 3);
		if (hostEnd == n + 3 || n == 0) {
			return null;
		}
		StringBuffer buf = new StringBuffer(url.length() + 16);
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// A '%' is never encoded here, so sequences that are already escaped pass through
			// unchanged.
			if (c <= 0x20 || c >= 0x7f || (strict && "\"<>\\^`{|}".indexOf(c) != -1)) {
				int end = i + 1;
				// A high surrogate is encoded together with its partner, so the pair yields one
				// four-byte UTF-8 sequence.
				if (Character.isHighSurrogate(c) && end < url.length()) {
					end++;
				}
				try {
					byte[] b = url.substring(i, end).getBytes("UTF-8");
					for (int k = 0; k < b.length; k++) {
						// The mask after b >> 4 undoes the sign extension of negative bytes; for
						// example 'é' gives the bytes C3 A9 and so "%C3%A9".
						buf.append('%').append(Character.toUpperCase(Character.forDigit((b[k] >> 4) & 0xf, 16)))
								.append(Character.toUpperCase(Character.forDigit(b[k] & 0xf, 16)));
					}
				} catch (java.io.UnsupportedEncodingException e) {
				}
				i = end - 1;
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Resolves url against base as a browser does: absolute URLs (with a scheme) stay as they are,
	 * "//host/p" takes base's scheme, "/p" base's scheme and host, "?q" and "#f" replace base's
	 * query or fragment, and other paths are taken relative to base's directory, with "." and ".."
	 * segments removed. A null base gives url, a null url gives base.
	 */
	public static String handleRelURL(String base, String url) {
		if (url == null) {
			return base;
		}
		url = url.trim();
		if (base == null || hasScheme(url)) {
			return url;
		}
		int s = base.indexOf("://");
		if (s == -1) {
			return url;
		}
		// pathStart is where base's path begins, and queryStart is where its query or fragment
		// begins, or its length when there is none.
		int pathStart = authorityEnd(base, s + 3);
		int queryStart = indexOfAny(base, "?#", pathStart);
		if (queryStart == -1) {
			queryStart = base.length();
		}
		if (url.startsWith("//")) {
			// s + 1 keeps base's scheme and colon, e.g. "https:" + "//cdn/x".
			return base.substring(0, s + 1) + url;
		}
		if (url.length() == 0) {
			int f = base.indexOf('#');
			return f == -1 ? base : base.substring(0, f);
		}
		if (url.charAt(0) == '#') {
			int f = base.indexOf('#');
			return (f == -1 ? base : base.substring(0, f)) + url;
		}
		if (url.charAt(0) == '?') {
			return base.substring(0, queryStart) + url;
		}
		String path;
		if (url.charAt(0) == '/') {
			path = url;
		} else {
			String dir = base.substring(pathStart, queryStart);
			dir = dir.substring(0, dir.lastIndexOf('/') + 1);
			path = (dir.length() == 0 ? "/" : dir) + url;
		}
		int q = indexOfAny(path, "?#", 0);
		String tail = q == -1 ? "" : path.substring(q);
		if (q != -1) {
			path = path.substring(0, q);
		}
		return base.substring(0, pathStart) + removeDots(path) + tail;
	}

	/**
	 * The site's domain: the last two labels of the host, e.g. "shop-domain.example" for
	 * "http://mwp.shop-domain.example/a"; an IP address or a host of one or two labels as it is.
	 * Null gives null.
	 */
	public static String getDomain(String url) {
		if (url == null) {
			return null;
		}
		int s = url.indexOf("://");
		int start = s == -1 ? 0 : s + 3;
		String host = url.substring(start, authorityEnd(url, start));
		int at = host.lastIndexOf('@');
		if (at != -1) {
			host = host.substring(at + 1);
		}
		int colon = host.indexOf(':');
		if (colon != -1) {
			host = host.substring(0, colon);
		}
		host = host.toLowerCase();
		int last = host.lastIndexOf('.');
		// A host whose last character is a digit is taken as an IPv4 address and returned whole.
		if (last == -1 || Character.isDigit(host.charAt(host.length() - 1))) {
			return host;
		}
		int prev = host.lastIndexOf('.', last - 1);
		return prev == -1 ? host : host.substring(prev + 1);
	}

	/**
	 * The next free-looking name for a file that exists: "a/b.apk" gives "a/b(1).apk" and
	 * "a/b(1).apk" gives "a/b(2).apk".
	 */
	public static String generateFileName(String path) {
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// No dot after the last slash, or a dot that starts the name as in "/.cfg", means the path
		// has no extension.
		if (dot <= slash + 1) {
			dot = path.length();
		}
		String name = path.substring(0, dot);
		String ext = path.substring(dot);
		int count = 1;
		if (name.endsWith(")")) {
			int open = name.lastIndexOf('(');
			// Only a counter inside the file name counts, and a non-numeric one leaves count at 1,
			// so "a(x).apk" gives "a(x)(1).apk".
			if (open > slash) {
				try {
					count = Integer.parseInt(name.substring(open + 1, name.length() - 1)) + 1;
					name = name.substring(0, open);
				} catch (NumberFormatException e) {
				}
			}
		}
		return name + "(" + count + ")" + ext;
	}

	/**
	 * Breaks content into lines: the first at most firstWidth wide, the others at most width.
	 * A '\n' ends a line ('\r' is dropped); a line holds at least one character, so a char wider
	 * than the line still moves on. Null content gives no lines.
	 */
	public static Vector<String> format(String content, Font font, int firstWidth, int width) {
		Vector<String> lines = new Vector<String>();
		if (content == null) {
			return lines;
		}
		int idx = 0;
		int len = content.length();
		int max = firstWidth;
		// Example: "a\n\nb" gives "a", "", "b"; a trailing '\n' adds no empty line, because idx
		// then reaches len.
		while (idx < len) {
			int end = fit(content, font, idx, max);
			String line = content.substring(idx, end);
			if (end < len && content.charAt(end) == '\n') {
				end++;
			}
			// '\r' is removed only after fitting, so it still counted toward the measured width.
			lines.addElement(line.replace("\r", ""));
			idx = end;
			max = width;
		}
		return lines;
	}

	/**
	 * The part of content from idx that fits width, stopping before a '\n' (a '\n' at idx gives
	 * "\n" so that the caller moves past it); at least one character while idx is inside the
	 * content, "" after its end.
	 */
	public static String formatLine(String content, Font font, int idx, int width) {
		if (content == null || idx >= content.length()) {
			return "";
		}
		if (content.charAt(idx) == '\n') {
			return "\n";
		}
		return content.substring(idx, fit(content, font, idx, width));
	}

	// end of the longest run from idx, stopping at '\n', that fits max; at least idx + 1
	private static int fit(String content, Font font, int idx, int max) {
		int end = idx;
		int len = content.length();
		while (end < len && content.charAt(end) != '\n') {
			// end > idx lets the first character in without measuring, and each step measures the
			// whole run from idx, not per-character widths.
			if (end > idx && font.stringWidth(content.substring(idx, end + 1)) > max) {
				break;
			}
			end++;
		}
		if (end == idx && end < len && content.charAt(end) != '\n') {
			end++;
		}
		return end;
	}

	/**
	 * Follows URI scheme syntax: a letter, then letters, digits, '+', '-' or '.', then ':'. So
	 * "ftp:x" gives true, while "a/b:c" and ":x" give false.
	 */
	private static boolean hasScheme(String url) {
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == ':') {
				return i > 0;
			}
			if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.') || (i == 0 && !Character.isLetter(c))) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Index of the first '/', '?' or '#' at or after from, or the length when there is none, i.e.
	 * where the authority ends.
	 */
	private static int authorityEnd(String url, int from) {
		int end = indexOfAny(url, "/?#", from);
		return end == -1 ? url.length() : end;
	}

	private static int indexOfAny(String s, String chars, int from) {
		for (int i = from; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) != -1) {
				return i;
			}
		}
		return -1;
	}

	private static String removeDots(String path) {
		Vector<String> out = new Vector<String>();
		// The limit -1 keeps trailing empty segments so a trailing '/' survives; index 0 is the
		// empty text before the leading '/', so the loop starts at 1.
		String[] segs = path.split("/", -1);
		for (int i = 1; i < segs.length; i++) {
			String seg = segs[i];
			boolean last = i == segs.length - 1;
			if (seg.equals(".")) {
				// A final "." or ".." adds an empty segment so the result keeps its trailing
				// slash, and ".." above the root is dropped: "/a/b/.." gives "/a/".
				if (last) {
					out.addElement("");
				}
			} else if (seg.equals("..")) {
				if (out.size() > 0) {
					out.removeElementAt(out.size() - 1);
				}
				if (last) {
					out.addElement("");
				}
			} else {
				out.addElement(seg);
			}
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < out.size(); i++) {
			buf.append('/').append(out.elementAt(i));
		}
		return buf.length() == 0 ? "/" : buf.toString();
	}
}

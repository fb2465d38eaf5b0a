/*
 * Compresses to gzip and decompresses gzip or deflate, buffering the whole result in memory. zip
 * writes through a GZIPOutputStream; unZip picks a stream by type, and for deflate it retries
 * without the zlib wrapper when the first read fails. All reading goes through readAll, which
 * drains the stream and closes it. Failures become null instead of exceptions.
 */
package com.brivarel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Compression of the shop protocol and the packed {@code .dat} files: gzip out, gzip or deflate
 * in. Every method returns null when the data cannot be (de)compressed.
 */
public final class GZip {

	/** Compress type of a "Content-Encoding: gzip" body. */
	public static final int GZIP = 1;
	/** Compress type of a "Content-Encoding: deflate" body, zlib-wrapped or raw. */
	public static final int DEFLATE = 2;

	private GZip() {
	}

	public static byte[] zip(byte[] data) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			GZIPOutputStream gout = new GZIPOutputStream(bout);
			gout.write(data);
			// close writes the gzip trailer; taking the bytes before it would give a truncated
			// stream.
			gout.close();
			return bout.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gzip data, as {@link #zip(byte[])} makes it.
	 */
	public static byte[] unZip(byte[] data) {
		return unZip(data, GZIP);
	}

	/**
	 * @param type {@link #GZIP} or {@link #DEFLATE}; any other type gives null
	 */
	public static byte[] unZip(byte[] data, int type) {
		try {
			if (type == GZIP) {
				return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
			}
			if (type == DEFLATE) {
				// HTTP deflate should be zlib-wrapped, but some servers send raw deflate.
				try {
					// A missing zlib header throws here, so the same bytes are inflated again as
					// raw deflate.
					return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
				} catch (IOException e) {
					return readAll(new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(true)));
				}
			}
		} catch (Exception e) {
		}
		// Reached on any failure and for an unknown type.
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			// Reads 4096 bytes at a time until the end of the stream, whatever the input's size.
			while ((n = in.read(buf)) != -1) {
				bout.write(buf, 0, n);
			}
		} finally {
			// Closed in finally, so a corrupt stream still releases its inflater.
			in.close();
		}
		return bout.toByteArray();
	}
}

/*
 * Wraps an HttpURLConnection for the IO layer. Streams open lazily on first request and are kept,
 * so repeated getters return the same stream and close can abort whatever was opened.
 * parseHeaderFields must run after the connection has a response and before the header getters are
 * read. Until then the content length is -1, the compress type 0, the expiry 0 and caching
 * allowed. The cache object lets a cache entry travel with the response.
 */
package com.brivarel.engine.io;

import com.brivarel.engine.io.core.IOResponse;
import com.brivarel.engine.io.httpcache.HttpCacheObject;
import com.brivarel.util.GZip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The response to an HTTP request: its connection and streams, and what parseHeaderFields reads
 * from the headers: content type and length, compression (Content-Encoding), the encrypted-body
 * marker (header X-Encoded: 1), and the cache expiry and permission (Cache-Control, Expires).
 */
public class HttpResponse extends IOResponse {
    /** Set by the server on a body encrypted with the shop key. */
    public static final String ENCODED_HEADER = "X-Encoded";

    private HttpURLConnection mConnection;
    private InputStream mIn;
    private OutputStream mOut;
    private HttpCacheObject mCacheObject;

    private String mContentType;
    private int mContentLength = -1;
    private int mCompressType;
    private boolean mEncoded;
    private long mExpireTime;
    private boolean mCacheAllowed = true;

    public Object getConnection() {
        return mConnection;
    }

    public void setConnection(Object conn) {
        // The cast means any object other than an HttpURLConnection throws ClassCastException
        // here.
        mConnection = (HttpURLConnection) conn;
    }

    public OutputStream getOutputStream() throws IOException {
        if (mOut == null && mConnection != null) {
            mOut = mConnection.getOutputStream();
        }
        return mOut;
    }

    public InputStream getInputStream() throws IOException {
        if (mIn == null && mConnection != null) {
            // Opening the input stream connects if needed, and on an HTTP error status
            // HttpURLConnection throws IOException.
            mIn = mConnection.getInputStream();
        }
        return mIn;
    }

    public void parseHeaderFields() {
        String type = mConnection.getContentType();
        if (type != null) {
            int n = type.indexOf(';');
            // Drops the parameters: "text/html; charset=utf-8" becomes "text/html".
            mContentType = (n == -1 ? type : type.substring(0, n)).trim();
        }
        // -1 when the server sends no Content-Length.
        mContentLength = mConnection.getContentLength();

        String enc = mConnection.getContentEncoding();
        // Any other or missing encoding leaves the compress type at 0.
        if ("gzip".equalsIgnoreCase(enc)) {
            mCompressType = GZip.GZIP;
        } else if ("deflate".equalsIgnoreCase(enc)) {
            mCompressType = GZip.DEFLATE;
        }
        // Only the exact value "1" marks an encoded body; "0", "true" or a missing header do not.
        mEncoded = "1".equals(mConnection.getHeaderField(ENCODED_HEADER));

        // max-age wins over Expires; with neither the entry is stale at once and gets revalidated.
        String cc = mConnection.getHeaderField("Cache-Control");
        if (cc != null) {
            cc = cc.toLowerCase();
            // A substring search, so either directive anywhere in the header turns caching off.
            // Without the header, caching stays allowed.
            mCacheAllowed = cc.indexOf("no-store") == -1 && cc.indexOf("no-cache") == -1;
            int n = cc.indexOf("max-age=");
            if (n != -1) {
                // n + 8 skips "max-age=" and the loop gathers the digits. For "public, max-age=60"
                // that gives 60, so the entry expires 60000 ms from now.
                int e = n + 8;
                while (e < cc.length() && Character.isDigit(cc.charAt(e))) {
                    e++;
                }
                mExpireTime = System.currentTimeMillis() + Long.parseLong(cc.substring(n + 8, e)) * 1000;
                return;
            }
        }
        // getHeaderFieldDate returns the default 0 when Expires is missing or cannot be parsed.
        mExpireTime = mConnection.getHeaderFieldDate("Expires", 0);
    }

    public String getContentType() {
        return mContentType;
    }

    public int getContentLength() {
        return mContentLength;
    }

    public int getCompressType() {
        return mCompressType;
    }

    public boolean isEncoded() {
        return mEncoded;
    }

    public long getCacheExpireTime() {
        return mExpireTime;
    }

    public boolean isCacheAllowed() {
        return mCacheAllowed;
    }

    public HttpCacheObject getCacheObject() {
        return mCacheObject;
    }

    public void setCacheObject(HttpCacheObject cache) {
        mCacheObject = cache;
    }

    /**
     * Closes the streams and the connection; safe to call more than once and from another thread
     * to abort a transfer.
     */
    @Override
    public void close() {
        // Each stream is closed in its own try, so a failure on one still lets the other and the
        // connection close. Streams that were never opened are not touched.
        try {
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (mIn != null) {
                mIn.close();
            }
        } catch (IOException ignored) {
        }
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}

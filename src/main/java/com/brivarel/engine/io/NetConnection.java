/*
 * Creates and configures HTTP connections for the protocol and answers checks about responses. The
 * single instance holds an index into SETTINGS and the mValid flag, which callers step and reset
 * between attempts. hasMoreSettings and getNextSetting move to longer timeouts, validate records
 * that the network works, and reset goes back to the first setting.
 */
package com.brivarel.engine.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections with the JDK's HttpURLConnection, so the JVM proxy settings apply. It
 * keeps a list of connection settings (connect and read timeouts) tried in turn while no server
 * has answered yet, and whether the network has been seen working.
 */
public class NetConnection {
    private static NetConnection mInstance;

    /** Connect and read timeouts in ms; the later setting waits longer on a slow network. */
    private static final int[][] SETTINGS = { { 15000, 30000 }, { 30000, 60000 } };

    /**
     * An index into SETTINGS. It stays 0 or 1 as long as getNextSetting is called only after
     * hasMoreSettings returns true.
     */
    private int mSetting = 0;
    private boolean mValid = false;

    private NetConnection() {
    }

    public static synchronized NetConnection getInstance() {
        if (mInstance == null) {
            mInstance = new NetConnection();
        }
        return mInstance;
    }

    /**
     * Redirects are not followed here: the protocol handles Location itself.
     */
    public Object getConnection(String url, boolean rw) throws IOException {
        // openConnection does not connect yet, so the timeouts and flags below apply when the
        // request is sent.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(SETTINGS[mSetting][0]);
        conn.setReadTimeout(SETTINGS[mSetting][1]);
        conn.setInstanceFollowRedirects(false);
        // Bypasses any platform response cache, which leaves caching to HttpCache.
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // rw true enables a request body, as a POST needs.
        conn.setDoOutput(rw);
        return conn;
    }

    public void setRequestMethod(Object conn, String method) throws IOException {
        ((HttpURLConnection) conn).setRequestMethod(method);
    }

    public void setRequestProperty(Object conn, String key, String value) {
        ((HttpURLConnection) conn).setRequestProperty(key, value);
    }

    public String getHeaderField(Object conn, String name) {
        return ((HttpURLConnection) conn).getHeaderField(name);
    }

    public int getResponseCode(Object conn) throws IOException {
        return ((HttpURLConnection) conn).getResponseCode();
    }

    /** A server answered, so the network works with the current setting. */
    public void validate() {
        mValid = true;
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean hasMoreSettings() {
        // With two settings, this is true only at index 0.
        return mSetting < SETTINGS.length - 1;
    }

    public void getNextSetting() {
        mSetting++;
    }

    public void reset() {
        mSetting = 0;
        mValid = false;
    }

    /**
     * A WAP page served with 200 is the operator's gateway answering in place of the server.
     */
    public boolean isValidResponse(HttpResponse response) {
        String type = response.getContentType();
        // A 200 with text/vnd.wap.wml is rejected. A 200 with text/html, any code other than 200,
        // or a missing type is accepted.
        return !(response.getCode() == HttpURLConnection.HTTP_OK && type != null && type.startsWith("text/vnd.wap"));
    }
}

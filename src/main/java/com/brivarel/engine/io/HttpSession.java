/*
 * Keeps one cookie string per domain. init creates the table, so it must run before get or set,
 * and a new Set-Cookie replaces that domain's previous cookie.
 */
package com.brivarel.engine.io;

import java.util.Hashtable;

/**
 * The HTTP session: the last cookie each domain set, sent back on the next request to it.
 */
public class HttpSession {
    private Hashtable<String, String> mCookies;

    public void init() {
        mCookies = new Hashtable<String, String>();
    }

    public String get(String domain) {
        return mCookies.get(domain);
    }

    /**
     * Keeps the name=value part of a Set-Cookie value; its attributes (path, expiry) are dropped.
     */
    public void set(String domain, String cookie) {
        int n = cookie.indexOf(';');
        mCookies.put(domain, (n == -1 ? cookie : cookie.substring(0, n)).trim());
    }
}

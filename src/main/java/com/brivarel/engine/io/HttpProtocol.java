/*
 * Sends HTTP requests for IOTask objects and turns their replies into task data, through a shared
 * NetConnection, a per-domain cookie HttpSession and an HttpCache. The flow is validateRequest,
 * which normalizes the method and URL, then handleRequest, which serves fresh cache hits, sets
 * headers, cookies, a POST body and a Range header, follows redirects and sorts out the status
 * code. After that, handleResponse stores cookies, reads the body or the cached bytes, prepares a
 * cache entry and decodes the data, and finishRequest adds that entry to the cache. All state is
 * static and shared by every instance, and init must run before requests are handled. Expensive
 * tasks take turns through a static flag: handleRequest claims it, and handleResponse,
 * handleRedirect and cancelRequest give it back.
 */
package com.brivarel.engine.io;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.io.core.IOEncoder;
import com.brivarel.engine.io.core.IOProtocol;
import com.brivarel.engine.io.core.IOResponse;
import com.brivarel.engine.io.httpcache.HttpCache;
import com.brivarel.engine.io.httpcache.HttpCacheObject;
import com.brivarel.keystore.HandleKey;
import com.brivarel.platform.Settings;
import com.brivarel.util.CryptUtil;
import com.brivarel.util.File;
import com.brivarel.util.GZip;
import com.brivarel.util.L;
import com.brivarel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The class is its own encoder: encode passes data through unchanged, while decode decrypts and
 * decompresses what was received.
 */
public class HttpProtocol extends IOProtocol implements IOEncoder {

    public static final String GET = "GET";
    public static final String HEAD = "HEAD";
    public static final String POST = "POST";

    private static final String mTag = "HttpProtocol";

    /**
     * Set once by init and used as the key for decryption; it stays null before init and after
     * exit.
     */
    private static String defaultKey = null;
    /**
     * Name and value pairs sent on every request before the Settings headers; the first
     * constructor builds them and exit clears them.
     */
    private static String[][] defaultHeaderValues = null;

    /**
     * True while one expensive task holds the bandwidth; it is read and written only inside blocks
     * synchronized on bandwidthLock.
     */
    private static boolean expensiveTaskInProgress = false;
    /**
     * A new lock is created on each init and set to null by exit; while it is null,
     * requireBandwidth and releaseBandwidth do nothing, so no task waits.
     */
    private static Object bandwidthLock;

    /**
     * The session and the cache are created lazily and shared by all instances; handleRequest and
     * handleResponse recreate them if exit has cleared them.
     */
    private static HttpSession localSession = null;
    private static HttpCache localCache = null;

    /**
     * Static, and reassigned by every constructor from NetConnection.getInstance().
     */
    private static NetConnection mNetConn;

    /**
     * The header table is built only if it is null, so the user agent is read from Settings when
     * the first instance is made or the first one after exit.
     */
    public HttpProtocol() {
        mNetConn = NetConnection.getInstance();

        if (defaultHeaderValues == null) {
            defaultHeaderValues = new String[][] {

                    { "MUser-Agent", Settings.getUserAgent() },
                    { "Accept", "*/*" },
                    { "Accept-Charset", "utf-8" },
                    { "Keep-Alive", "300" },
                    { "Proxy-Connection", "keep-alive" },
                    { "Accept-Encoding", "gzip,deflate" }, };
        }
    }

    /**
     * Returns false if any step throws; the exception is swallowed and the remaining steps are
     * skipped, bandwidthLock included.
     */
    public boolean init() {
        boolean ret = false;
        try {
            setType(2);
            setEncoder(this);

            if (Settings.getInstance().isEncrypted()) {
                enableEncoder();
            }

            if (defaultKey == null) {
                String key = Settings.getKey();
                // A key from Settings is used only when it is non-null, not the literal "NULL",
                // and does not contain "shopkey" in any letter case; otherwise the page key from
                // HandleKey is used.
                if (key != null && !"NULL".equals(key) && key.toLowerCase().indexOf("shopkey") == -1) {
                    defaultKey = key;
                }
                if (defaultKey == null) {
                    defaultKey = HandleKey.getPageKey();
                }
            }

            if (localCache == null) {
                localCache = HttpCache.getInstance();
            }

            if (localSession == null) {
                localSession = new HttpSession();
                localSession.init();
            }

            bandwidthLock = new Object();
            ret = true;
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Clears the static state so the next init rebuilds it; mNetConn and expensiveTaskInProgress
     * keep their values.
     */
    public boolean exit() {
        defaultHeaderValues = null;
        defaultKey = null;

        localCache = null;
        localSession = null;
        bandwidthLock = null;

        return true;
    }

    public static final String getKey() {
        return defaultKey;
    }

    /**
     * Returns true when no cache has been created yet.
     */
    public final static boolean clearCache() {
        return (localCache != null) ? localCache.clear() : true;
    }

    /**
     * Returns true with no checks for a retried task, because its first pass already normalized
     * it. Otherwise it rejects an unknown method, data that is not a String, or a URL that
     * StringUtil.processUrl turns down, and on success replaces the data with the processed URL.
     */
    public boolean validateRequest(IOTask task) {
        String method = task.getType();
        if (task.getRetry() > 0)
            return true;

        if (method != null) {
            method = method.toUpperCase();
            // The method is compared case-insensitively and kept upper-case, and a null method
            // defaults to GET.
            if (!method.equals(GET) && !method.equals(POST) && !method.equals(HEAD)) {
                if (L.WARN) {
                    L.w(mTag, "Unrecognized Method - " + method);
                }
                return false;
            }
            task.setType(method);
        } else {
            task.setType(GET);
        }

        Object data = task.getData();
        if (!(data instanceof String)) {
            if (L.WARN) {
                L.w(mTag, "Unrecognized URL - " + data);
            }
            return false;
        }

        String url = StringUtil.processUrl((String) data, false);
        if (url == null) {
            if (L.WARN) {
                L.w(mTag, "Invalid URL - " + data);
            }
            return false;
        }

        task.setData(url);

        return true;
    }

    private byte[] validatePostData(IOTask task) {
        byte[] ret = null;
        String url = (String) task.getData();

        int n = 0;
        if ((n = url.indexOf("?")) != -1) {
            task.setData(url.substring(0, n));
            String data = url.substring(n + 1);

            // Replaces every "%20" with "+", one at a time, until none is left.
            while ((n = data.indexOf("%20")) != -1) {
                String tmp = data.substring(0, n);
                tmp += "+";
                tmp += data.substring(n + "%20".length());
                data = tmp;
            }

            try {
                ret = data.getBytes("utf-8");
            } catch (Exception ex) {
                if (L.ERROR) {
                    L.e(mTag, "Error in parsing post data - " + data, ex);
                }
            }
        }
        return ret;
    }

    /**
     * Counts the redirect first. With a limit of 5, redirects 1 to 4 are followed and the fifth
     * gets the error code, and the response is returned without being reissued.
     */
    private IOResponse handleRedirect(IOTask task, HttpResponse response) throws IOException {
        IOResponse ret = response;

        task.setRedirect(task.getRedirect() + 1);
        if (task.getRedirect() >= Settings.getMaxNetworkRedirects()) {
            response.setCode(20003, "HTTP: " + "Too many redirects");
        } else {

            Object connection = response.getConnection();

            // The Location header is read while the connection is still held, before
            // response.close() runs.
            String newURL = mNetConn.getHeaderField(connection, "Location");
            response.close();
            // A relative Location is resolved against the URL that was just requested.
            newURL = StringUtil.handleRelURL((String) task.getData(), newURL);

            task.setData(newURL);
            // A 303 is reissued as GET; a 301 or 302 keeps the method the task already had.
            if (response.getCode() == HttpURLConnection.HTTP_SEE_OTHER) {
                task.setType(GET);
            }
            // The bandwidth must be released before the recursive handleRequest, which calls
            // requireBandwidth again; otherwise an expensive task would wait on its own flag
            // forever.
            releaseBandwidth(task);

            // Tells the owner about the new URL through a new Task, so the original task's
            // parameter is left untouched.
            doCallBack(new Task(null, newURL, task.getType(), null, task.getOwner()), new Integer(27));

            ret = handleRequest(task);
        }
        return ret;
    }

    /**
     * Every task waits while an expensive one is running, but only an expensive task that is not
     * canceled claims the flag. A canceled task stops waiting at once, and an interrupt is
     * swallowed so the wait starts again.
     */
    private void requireBandwidth(IOTask task) {
        if (bandwidthLock != null) {
            synchronized (bandwidthLock) {
                while (true) {
                    try {
                        while (expensiveTaskInProgress && !task.isCanceled()) {
                            bandwidthLock.wait();
                        }
                        break;
                    } catch (InterruptedException e) {
                        // interrupted, keep waiting
                    }
                }
                if (task != null && task.isExpensive() && !task.isCanceled()) {
                    expensiveTaskInProgress = true;
                }
            }
        }
    }

    /**
     * Only an expensive task clears the flag; notifyAll wakes every waiter, and each waiter checks
     * the flag again before going on.
     */
    private void releaseBandwidth(IOTask task) {
        if (bandwidthLock != null) {
            synchronized (bandwidthLock) {
                if (task != null && task.isExpensive()) {
                    expensiveTaskInProgress = false;
                    bandwidthLock.notifyAll();
                }
            }
        }
    }

    private String getDomain(String url) {
        int n = url.indexOf("://") + 3;
        int l = url.indexOf('/', n);
        if (l <= 0) {
            l = url.length();
        }

        url = url.substring(0, l);
        return url;
    }

    /**
     * Returns null for a null or canceled task. Otherwise it returns a response whose code is
     * either a status to be read by handleResponse or an error code set here.
     */
    public IOResponse handleRequest(IOTask task) {
        if (task == null) {
            return null;
        }

        boolean enablePost = false;
        HttpResponse response = null;
        try {
            if (task.isCanceled()) {
                return null;
            }

            response = new HttpResponse();
            if (response == null) {
                return null;
            }

            response.setTask(task);
            // The response is attached to the task before any network work so that cancelRequest
            // can reach and close it.
            task.setResponse(response);
            // The bandwidth claimed here is released in handleResponse's finally block, in
            // handleRedirect or in cancelRequest.
            requireBandwidth(task);

            if (task.getType().equals(POST)) {
                enablePost = true;
            }
            String url = (String) task.getData();

            if (L.DEBUG) {
                L.d(mTag, "" + task.getType().toUpperCase() + " [" + url + "]");
            }

            HttpCacheObject cache = null;
            // Only requests that are not POST use the cache. A fresh entry returns at once with
            // code 21001, which handleResponse treats as a cache hit, while an expired entry is
            // kept so it can be revalidated further down.
            if (!enablePost) {
                if (localCache == null) {
                    localCache = HttpCache.getInstance();
                }

                cache = localCache.get(url);
                if (cache != null) {
                    if (!cache.isExpired()) {
                        response.setCacheObject(cache);
                        response.setCode(21001);
                        return response;
                    } else {
                        if (L.DEBUG) {
                            L.d(mTag, "" + "Found expired - " + cache);
                        }
                    }
                }
            }

            byte[] postData = null;
            // After this call the URL has no query string, so the domain, the connection and the
            // logs all use the bare path.
            if (enablePost) {
                postData = validatePostData(task);
                url = (String) task.getData();
            }


            String domain = getDomain(url);
            if (localSession == null) {
                localSession = new HttpSession();
                localSession.init();
            }
            // Holds the cookie string stored for this domain from an earlier Set-Cookie header, or
            // null.
            String session = localSession.get(domain);

            // Checked again because the task may have been canceled while it waited for bandwidth.
            if (task.isCanceled()) {
                return null;
            }

            Object conn = mNetConn.getConnection(url, true);
            if (conn == null) {
                response.setCode(20005, "Failed to Open Connection");
                return response;
            }
            response.setConnection(conn);
            mNetConn.setRequestMethod(conn, task.getType().toUpperCase());

            for (int i = 0; i < defaultHeaderValues.length; i++) {
                mNetConn.setRequestProperty(conn, 
                        defaultHeaderValues[i][0],
                        defaultHeaderValues[i][1]);
            }

            // Headers from Settings are set after the defaults, so a Settings header with the same
            // name is set last.
            setSettingHeaders(conn);

            if (session != null && session.length() > 0) {
                mNetConn.setRequestProperty(conn, 
                        "Cookie", session);
            }

            // Content-Length and Content-Type are set before the body goes out through the
            // response's output stream.
            if (enablePost && postData != null && postData.length > 0) {
                mNetConn.setRequestProperty(conn, 
                        "Content-Length", 
                        "" + postData.length);
                mNetConn.setRequestProperty(conn, 
                        "Content-Type", 
                        "application/x-www-form-urlencoded");
                
                OutputStream out = response.getOutputStream();
                if (out != null) {
                    out.write(postData);
                    out.flush();
                    out.close();
                }
                if (L.DEBUG) {
                    L.d("HttpClient", "Post data[" + postData.length + "] sent.content[" + new String(postData) + "]");
                }
            }

            // A task that already holds bytes asks for the rest, for example 1000 stored bytes
            // give "bytes=1000-".
            if (task.getCurDataSize() > 0) {
                mNetConn.setRequestProperty(conn, 
                        "Range", 
                        "bytes=" + task.getCurDataSize() + "-");
            }

            // The expired entry adds its own request properties so the server can reply 304 and
            // the stored copy can be reused.
            if (cache != null) {
                cache.setRequestProperties(conn);
            }
            if (L.DEBUG) {
                L.d(mTag, "Retrieving response code ...  [" + url + "]");
            }

            int code = mNetConn.getResponseCode(conn);
            response.setCode(code);

            if (code >= 200) {
                mNetConn.validate();
            }

            if (L.DEBUG) {
                L.d(mTag, "Response code (" + code + "), " + " [" + url + "]");
            }

            // Headers are parsed before the code is checked, so the expiry time, content type and
            // length are ready for every path below.
            response.parseHeaderFields();

            // A 304 renews the entry's expiry and is reported as the cache hit code 21001; if
            // there was no entry, handleResponse later fails because the cache object is null.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                if (cache != null) {
                    cache.setExpireTime(response.getCacheExpireTime());
                }
                response.setCacheObject(cache);
                response.setCode(21001);
                return response;
            }
            // A 200 or 206 goes back for handleResponse to read the body, a 301, 302 or 303 is
            // followed, and any other code falls through to become an error.
            switch (code) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:
                return response;

            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
                return handleRedirect(task, response);

            default:
                break;

            }

            // A code of zero or less gets a separate error code from a real HTTP status; a 404,
            // for example, becomes 20001 with the message "HTTP: 404".
            if (code <= 0) {
                response.setCode(10005, "HTTP: Received invalid response code [" + code + "]");
            } else {
                response.setCode(20001, "HTTP: " + code);
            }
        } catch (SecurityException se) {
            if (L.ERROR) {
                L.e(mTag, "Security Exception while connecting " + (String) task.getData(), se);
            }
            if (response != null) {
                response.setCode(10004, "HTTP: " + se.getMessage());
                response.close();
            }
        } catch (OutOfMemoryError me) {
            if (L.ERROR) {
                L.e(mTag, "OOM while connecting " + (String) task.getData());
            }
            if (response != null) {
                response.setCode(10002, "HTTP: " + me.getMessage());
                response.close();
            }
        } catch (UnknownHostException e) {
            if (response != null) {
                response.setCode(10006, "HTTP: " + e.getMessage());
                response.close();
            }
        } catch (SocketTimeoutException e) {
            if (response != null) {
                response.setCode(20013, "HTTP: " + e.getMessage());
                response.close();
            }
        } catch (IOException e) {
            if (L.ERROR) {
                L.e(mTag, "IO Exception while connecting " + (String) task.getData(), e);
            }
            if (response != null) {
                response.setCode(20004, "HTTP: " + e.getMessage());
                response.close();
            }
        } catch (Exception e) {
            if (L.ERROR) {
                L.e(mTag, "Unknown Exception while connecting " + (String) task.getData(), e);
            }
            if (response != null) {
                response.setCode(20002, "HTTP: " + e.getMessage());
                response.close();
            }
        }

        return response;
    }

    /**
     * Returns 0 on success, leaving the task data as a ByteArrayInputStream or as null for an
     * empty body, and -1 on failure with an error code on the response. Once rsp is known to be
     * non-null, the finally block closes it and releases the bandwidth on every path, returns
     * included.
     */
    public int handleResponse(IOResponse rsp) {
        if (rsp == null) {
            if (rsp != null) {
                rsp.close();

                releaseBandwidth(rsp.getTask());
            }
            return -1;
        }

        String url = null;

        try {
            IOTask task = rsp.getTask();
            if (task == null) {
                return -1;
            } else if (task.isCanceled()) {
                return -1;
            }

            HttpResponse response = (HttpResponse) rsp;

            url = (String) task.getData();

            boolean complete = true;

            Object conn = response.getConnection();
            // A response that NetConnection rejects is failed before any cookie or body is read.
            if (!mNetConn.isValidResponse(response)) {
                response.setCode(10005, "HTTP: " + "Useless Response from Operator");
                return -1;
            }

            // Cookies are stored under the domain of the URL that was actually requested, which
            // after a redirect is the final URL.
            if (conn != null) {
                String cookie = mNetConn.getHeaderField(conn,
                        "Set-Cookie");
                if (cookie != null && localSession != null) {
                    localSession.set(getDomain(url), cookie);
                }
            }

            int code = response.getCode();

            switch (code) {
            case HttpURLConnection.HTTP_OK:
                // A 200 for a task that already held bytes means the whole body is coming back, so
                // the task is reset before the body is read again.
                if (task.getCurDataSize() != 0) {
                    task.reset();
                }

                // From here on the task's type holds the response content type instead of the HTTP
                // method.
                task.setType(response.getContentType());
                task.setEncoded(response.isEncoded());
                task.setCompressType(response.getCompressType());
                task.setContentLength(response.getContentLength());
                break;
            case HttpURLConnection.HTTP_PARTIAL:
                task.setType(response.getContentType());
                task.setEncoded(response.isEncoded());
                task.setCompressType(response.getCompressType());
                task.setContentLength(response.getContentLength());
                break;
            // On a cache hit the stored bytes become the data as a stream and complete becomes
            // false, so no download takes place; an entry that cannot be loaded is removed from
            // the cache.
            case 21001:
                if (L.DEBUG) {
                    L.d(mTag, "Hit Http Cache for " + url);
                }

                HttpCacheObject cache = response.getCacheObject();
                if (cache == null) {
                    response.setCode(10005, "HTTP: Failed to Get Cache Object");
                    return -1;
                }

                byte[] cachedData = cache.loadFile();
                if (cachedData != null) {
                    complete = false;
                    task.setData(new ByteArrayInputStream(cachedData));

                    task.setType(cache.getContentType());
                    task.setContentLength(cache.getContentLength());
                    task.setEncoded(cache.isEncoded());
                    task.setCompressType(cache.getCompressType());
                } else {
                    if (L.DEBUG) {
                        L.d(mTag, "Failed to load cached data for " + url);
                    }

                    if (localCache == null) {
                        localCache = HttpCache.getInstance();
                    }
                    localCache.remove(cache);
                    response.setCode(10005, "HTTP: " + "Failed to Load Data from Cache");
                    return -1;
                }
                break;
            default:
                return -1;
            }

            // A known length of zero with nothing downloaded counts as success with null data; an
            // unknown length of -1 does not match here.
            if (task.getContentLength() == 0 && task.getCurDataSize() == 0) {
                task.setData(null);
                return 0;
            }

            if (complete) {
                byte[] bout = download(response);
                // A null from download means the task was canceled or the body came up short, and
                // either way -1 is returned.
                if (bout != null && (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL)) {
                    task.setData(bout);
                } else {
                    if (task.isCanceled()) {
                        return -1;
                    }
                    if (L.DEBUG) {
                        L.d(mTag, "Failed to download " + url);
                    }
                    response.setCode(10005, "HTTP: " + "Failed to Downoad Data from Server");
                    return -1;
                }
            }

            // The entry is built from the headers and the full bytes, with its length taken from
            // the total downloaded, but it is added to HttpCache only later by finishRequest.
            if (((code == HttpURLConnection.HTTP_OK) || (code == HttpURLConnection.HTTP_PARTIAL))
                    && response.isCacheAllowed()) {
                HttpCacheObject cache = new HttpCacheObject(url);
                if (cache != null) {
                    cache.parseHttpHeaders(response.getConnection());
                    cache.setContentType(response.getContentType());
                    cache.setContentLength(task.getCurDataSize());
                    cache.setExpireTime(response.getCacheExpireTime());
                    cache.setEncoded(response.isEncoded());
                    cache.setCompressType(response.getCompressType());
                    cache.setData((byte[]) task.getData());

                    response.setCacheObject(cache);
                }
            }
            // The response is closed before decoding; the finally block closes it again.
            response.close();

            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL
                    || code == 21001) {

                // Cached data arrives as a ByteArrayInputStream, and decode reads it back into
                // bytes first. Without encoding, raw bytes are only wrapped in a stream.
                if (isEncoderEnabled()) {
                    IOEncoder encoder = getEncoder();
                    if (!encoder.decode(task)) {
                        if (L.DEBUG) {
                            L.d(mTag, "Failed to decode data from " + url);
                        }
                        response.setCode(20008, "HTTP: " + "Failed to Decode Data");
                        return -1;
                    }

                } else if (task.getData() instanceof byte[]) {
                    task.setData(new ByteArrayInputStream((byte[]) task.getData()));

                }
            }

            return 0;
        } catch (OutOfMemoryError oomx) {
            if (L.ERROR) {
                L.e(mTag, "OOM while loading data from " + url, oomx);
            }
            if (rsp != null) {
                rsp.setCode(10002, oomx.getMessage());
            }
        } catch (SocketTimeoutException ste) {
            if (rsp != null) {
                rsp.setCode(20013, "HTTP: " + ste.getMessage());
            }
            return -1;
        } catch (IOException iox) {
            if (L.ERROR) {
                L.e(mTag, "IO Exception while loading data from " + url, iox);
            }
            if (rsp != null) {
                rsp.setCode(20004, iox.getMessage());
            }
            return -1;
        } catch (Exception ex) {
            if (L.ERROR) {
                L.e(mTag, "Unknown Exception while loading data from " + url, ex);
            }
            if (rsp != null) {
                rsp.setCode(20002, ex.getMessage());
            }
            return -1;
        } finally {
            if (rsp != null) {
                rsp.close();
                releaseBandwidth(rsp.getTask());
            }
        }

        return -1;
    }

    /**
     * Adds the entry prepared by handleResponse to HttpCache only for a 200 or 206 that allows
     * caching and was not canceled. Cache hits with code 21001 are not added again, and a failure
     * to save is logged and ignored.
     */
    public void finishRequest(IOTask request) {
        if (request != null && !request.isCanceled()) {
            HttpResponse response = (HttpResponse) request.getResponse();
            if (response != null) {
                HttpCacheObject cache = response.getCacheObject();
                if (cache != null) {
                    String url = cache.getUrl();
                    try {
                        if (((response.getCode() == HttpURLConnection.HTTP_OK) || (response.getCode() == HttpURLConnection.HTTP_PARTIAL))
                                && response.isCacheAllowed() && cache != null) {
                            if (localCache == null) {
                                localCache = HttpCache.getInstance();
                            }

                            localCache.add(url, cache);
                        }
                    } catch (Exception x) {
                        if (L.DEBUG) {
                            L.d(mTag, "Failed to save data to Local Cache [" + url + "], ignored, Exception: " + x.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the stream to the task's buffer, updating the current size after each chunk and
     * reporting progress to monitored tasks. It returns null when the task is canceled or fewer
     * bytes arrive than expected.
     */
    protected byte[] download(HttpResponse response) throws Exception {
        IOTask task = response.getTask();
        if (task == null)
            return null;

        InputStream in = response.getInputStream();
        // Expected final size is the remaining Content-Length plus bytes already held, e.g. a 206
        // carrying 5000 bytes after 1000 stored gives 6000. An unknown Content-Length stays -1.
        int length = response.getContentLength() < 0 ? -1 : response.getContentLength() + task.getCurDataSize();

        byte[] buf = new byte[4 * 1024];
        ByteArrayOutputStream bout;

        // The buffer is reused from the task, so after a resumed 206 the new bytes follow the ones
        // already held. A new buffer starts with the expected size, or with 4 KB when the size is
        // unknown.
        if (task.getBuffer() != null) {
            bout = task.getBuffer();
        } else {
            if (length > 0) {
                bout = new ByteArrayOutputStream(length);
            } else {
                bout = new ByteArrayOutputStream(buf.length);
            }
            task.setBuffer(bout);
        }

        int n;
        int downloaded = task.getCurDataSize();
        int cachedLength = 0;
        while ((n = in.read(buf)) > -1) {
            // Reading stops once the expected size is reached, but a chunk that crosses it is
            // written in full. With 6000 expected, 5000 held and 4096 read, 9096 bytes are kept
            // and the warning below is logged.
            if (length == -1 || downloaded < length) {
                if (task.isCanceled()) {
                    return null;
                }

                bout.write(buf, 0, n);
                downloaded += n;
                cachedLength += n;
                task.setCurDataSize(downloaded);

                if (task.isMonitored() && task.getOwner() != null) {
                    doCallBack(task, calcPercent(task, length));
                }
            } else {
                break;
            }
        }
        // A body of unknown length is whole when its stream ends, which calcPercent cannot tell.
        if (length == -1 && task.isMonitored() && task.getOwner() != null) {
            doCallBack(task, "100");
        }

        if (length > -1 && task.getCurDataSize() > length && L.WARN) {
            L.w(mTag, "Got more Bytes than Content-Length, while loading " + task.getData() + ", [Content-Length=" + length + ", Downloaded=" + downloaded + "]");
        }

        byte[] ret = bout.toByteArray();

        bout.close();
        bout = null;

        // With 6000 expected and the stream ending at 5500, the method returns null, while the
        // task keeps its buffer and its size of 5500 for a later Range request.
        if (downloaded < length) {
            if (L.DEBUG) {
                L.w(mTag, "Got less Bytes than Content-Length, while loading " + task.getData() + ", [Content-Length=" + length + ", Downloaded=" + downloaded + "]");
            }
            ret = null;
        }

        return ret;
    }

    /**
     * Returns a whole percentage capped at 100, for example 3000 of 6000 gives "50". When the
     * total is unknown and the task is not complete, it stays "0" until more than 2000 KB have
     * arrived; after that, 300000 is added as an estimate, so 3000000 bytes give 3300000 and "90".
     */
    private String calcPercent(IOTask task, int total) {
        int progress = 0;
        if (total < 0) {
            if (!task.isComplete()) {
                if (task.getCurDataSize() > 2000 * 1024) {
                    total = task.getCurDataSize() + 300000;
                }
            } else {
                total = task.getCurDataSize();
            }
        }

        if (task.getCurDataSize() > 0 && total > 0) {
            progress = task.getCurDataSize() * 100;
            progress /= total;
        }
        if (progress > 100) {
            progress = 100;
        }

        return String.valueOf(progress);
    }

    public boolean encode(IOTask task) {
        return true;
    }

    /**
     * Turns a stream back into bytes, decrypts them if the task is encoded, decompresses them if a
     * compress type is set, and wraps the result in a stream again. It returns false if the task
     * is canceled or if any step returns null.
     */
    public boolean decode(IOTask task) {
        if (task.isCanceled()) {
            return false;
        }

        Object obj = task.getData();
        if (obj instanceof ByteArrayInputStream) {
            task.setData(File.readFile((ByteArrayInputStream) obj));
        }

        byte[] data;
        if (task.isEncoded()) {
            data = decrypt(task.getData());
            if (data == null) {
                if (L.DEBUG) {
                    L.d(mTag, "Failed to decrypt data");
                }
                return false;
            }
            task.setData(data);
        }

        if (task.isCanceled()) {
            return false;
        }
        int type = task.getCompressType();
        // A compress type of 0 means the data is not compressed.
        if (type != 0) {
            data = unzip(task.getData(), type);
            if (data == null) {
                if (L.DEBUG) {
                    L.d(mTag, "Failed to decompress data");
                }
                return false;
            }
            task.setData(data);
        }

        byte[] byteIn = (byte[]) task.getData();
        if (byteIn != null) {
            task.setData(new ByteArrayInputStream(byteIn));
            byteIn = null;
            data = null;
        }

        return true;
    }

    /**
     * The encrypted bytes are turned into a String with the platform's default charset.
     */
    private String encrypt(byte[] obj) {
        return new String(CryptUtil.encrypt(obj, defaultKey));
    }

    /**
     * Returns null for data that is not a byte array, which makes decode fail.
     */
    private byte[] decrypt(Object obj) {
        if (!(obj instanceof byte[])) {
            return null;
        }
        return CryptUtil.decrypt((byte[]) obj, defaultKey);
    }

    private byte[] zip(byte[] obj) {
        return GZip.zip(obj);
    }

    private byte[] unzip(Object obj) {
        if (!(obj instanceof byte[])) {
            return null;
        }

        if (obj != null) {
            return GZip.unZip((byte[]) obj);
        }
        return null;
    }

    /**
     * Passes the task's compress type through to GZip; input that is not a byte array gives null.
     */
    private byte[] unzip(Object obj, int compressType) {
        if (!(obj instanceof byte[])) {
            return null;
        }

        if (obj != null) {
            return GZip.unZip((byte[]) obj, compressType);
        }
        return null;
    }

    /**
     * Below the retry limit it counts one more retry, sleeps and queues the task again. At the
     * limit it requeues only when the connection is invalid and another network setting exists;
     * with no setting left it resets NetConnection and returns false. For example, with a limit of
     * 3, retries 1 to 3 happen and the fourth call reaches the limit.
     */
    public boolean retryRequest(IOTask request) {
        boolean ret = false;
        IOManager mgr = IOManager.getInstance();

        if (request.getRetry() >= Settings.getMaxNetworkRetries()) {
            if (!mNetConn.isValid()) {
                if (mNetConn.hasMoreSettings()) {
                    mNetConn.getNextSetting();
                    request.reset();
                    mgr.addTask(request);
                    ret = true;
                } else {
                    mNetConn.reset();
                }
            }
        } else {
            request.setRetry(request.getRetry() + 1);
            if (L.INFO) {
                L.i(mTag, "Retry [" + request.getRetry() + ", count=" + request.getCurDataSize() + "] to load " + (String) request.getData());
            }

            try {
                // The sleep blocks the calling thread, and an interrupt only cuts the delay short
                // before the task is queued.
                Thread.sleep(Settings.getNetworkRetryDelay());
            } catch (InterruptedException e) {
            }
            mgr.addTask(request);
            ret = true;
        }

        return ret;
    }

    /**
     * The bandwidth is released first so that tasks waiting on an expensive one can go on, and
     * then the response is closed.
     */
    public void cancelRequest(IOTask request) {
        releaseBandwidth(request);

        IOResponse response = request.getResponse();
        if (response != null) {
            response.close();
        }
    }

    /**
     * The parameter is stored on the task before the callback so the owner can read it there.
     */
    private void doCallBack(Task task, Object param) {
        if (task != null) {
            task.setParameter(param);
            task.callback(1, 999);
        }
    }

    /**
     * Copies every header from Settings onto the connection; a Hashtable gives its keys in no
     * fixed order, so these headers are not sent in a set order.
     */
    private void setSettingHeaders(Object conn) {
        Settings ss = Settings.getInstance();
        if (ss != null) {
            Hashtable<String, String> headers = ss.getHeaders();
            if (headers != null) {
                Enumeration<String> e = headers.keys();
                while (e.hasMoreElements()) {
                    String key = e.nextElement();

                    mNetConn.setRequestProperty(conn, key, headers.get(key));
                }
            }
        }
    }

}

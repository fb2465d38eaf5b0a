package com.brivarel.engine.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.io.core.IOResponse;
import com.brivarel.engine.io.httpcache.HttpCache;
import com.brivarel.engine.io.httpcache.HttpCacheObject;
import com.brivarel.entry.Main;
import com.brivarel.platform.Settings;
import com.brivarel.stubs.ShopServer;
import com.brivarel.util.File;
import com.brivarel.util.RMSManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The IO layer (IOManager, HttpProtocol, HttpCache) against the stand-in shop server, reached
 * through the JVM proxy as the app's URLs are.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpIOTest {
    /**
     * Requests for this host reach the local server only because of the proxy properties set in
     * startServer.
     */
    private static final String SHOP = "http://mwp.shop-domain.example/";
    /**
     * Started once for the whole class and stopped in stopServer, so every test shares it and its
     * LOG.
     */
    private static HttpServer server;

    /** Collects what IO reports: finished tasks (22) and URL changes (999 with 27). */
    static class Owner implements IEventHandler {
        /**
         * IO reports from its own thread while fetch waits on the test thread, so a blocking queue
         * carries tasks between them.
         */
        final BlockingQueue<Task> done = new LinkedBlockingQueue<Task>();
        /**
         * Written on the IO thread and read by the test afterwards, hence a thread-safe list.
         */
        final List<Task> moves = new CopyOnWriteArrayList<Task>();

        /**
         * Any other op, and any 999 whose parameter is not 27, is ignored; comparing as
         * Integer.valueOf(27).equals(...) makes a null parameter fail the check instead of
         * throwing.
         */
        public void handleTask(int initiator, Task task, int op) {
            if (op == 22) {
                done.add(task);
            } else if (op == 999 && Integer.valueOf(27).equals(task.getParameter())) {
                moves.add(task);
            }
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 asks the OS for a free port, and the socket is closed again so ShopServer can
        // bind that same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = ShopServer.start(port, new java.io.File("stubs/www"));
        // From here on, http connections that use the JVM's default proxy selection go to the
        // local server, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void startApp() {
        // The Main activity is created before each test, so app startup has finished before any
        // task is queued.
        Robolectric.buildActivity(Main.class).create();
    }

    /**
     * Waits up to 20 seconds for the next op 22; a timeout fails with the URL instead of returning
     * null. Only one finished task is taken, so each call must match exactly one queued request.
     */
    private static Task fetch(Owner owner, String url, String method) throws Exception {
        IOManager.getInstance().addTask(new Task(null, url, method, null, owner));
        Task t = owner.done.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer for " + url, t);
        return t;
    }

    /**
     * Fails with the task's error message unless it completed, then reads the whole data stream as
     * UTF-8.
     */
    private static String body(Task t) {
        assertTrue(t.getErrCodeMessage(), t.isComplete());
        return new String(File.readFile((InputStream) t.getData()), StandardCharsets.UTF_8);
    }

    private static int count(String url) {
        int n = 0;
        for (String line : ShopServer.LOG) {
            // The spaces on both sides keep a URL from matching longer ones that start with it:
            // img/logo.png does not count img/logo.png?v=2.
            if (line.contains(" " + url + " ")) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the last log line for the URL, or null if it was never requested; callers check the
     * status at its end.
     */
    private static String lastLog(String url) {
        String last = null;
        for (String line : ShopServer.LOG) {
            if (line.contains(" " + url + " ")) {
                last = line;
            }
        }
        return last;
    }

    @Test
    public void secondGetIsServedFromCacheAndStaleEntryIsRenewedBy304() throws Exception {
        Owner o = new Owner();
        String fresh = SHOP + "Shop-page2";
        assertTrue(body(fetch(o, fresh, "GET")).contains("New arrivals"));
        // This count is taken now so the protocol run below can be shown to send no request.
        int requests = count(fresh);

        // HttpProtocol is driven by hand in the order IO uses it: init, validateRequest,
        // handleRequest, then handleResponse, which leaves the body in the task's data.
        HttpProtocol http = new HttpProtocol();
        http.init();
        IOTask t = new IOTask(new Task(null, fresh, "GET", null));
        assertTrue(http.validateRequest(t));
        IOResponse rsp = http.handleRequest(t);
        assertEquals(21001, rsp.getCode());
        assertEquals(0, http.handleResponse(rsp));
        assertTrue(new String(File.readFile((InputStream) t.getData()), "UTF-8").contains("Green tea"));
        // The server log has no new line for this URL, so the answer above came without a network
        // request.
        assertEquals(requests, count(fresh));
        // with the encoder off (settings not marking traffic encrypted) a hit is the same stream
        IOTask plain = new IOTask(new Task(null, fresh, "GET", null));
        // This instance is used without calling init, unlike http above.
        HttpProtocol off = new HttpProtocol();
        assertTrue(off.validateRequest(plain));
        assertEquals(0, off.handleResponse(off.handleRequest(plain)));
        assertTrue(new String(File.readFile((InputStream) plain.getData()), "UTF-8").contains("Green tea"));

        // no Cache-Control: stored but stale at once, so the next GET revalidates
        String stale = SHOP + "df-page";
        // The first GET stores the entry; only the second one needs to revalidate.
        fetch(o, stale, "GET");
        assertTrue(body(fetch(o, stale, "GET")).contains("New arrivals"));
        // A last status of 304 shows the second GET was a conditional request answered Not
        // Modified, yet body still got the full page, so it came from the stored copy.
        assertTrue(lastLog(stale), lastLog(stale).endsWith(" 304"));
    }

    @Test
    public void cacheTablesAreKeptAcrossExitAndInit() throws Exception {
        String url = SHOP + "img/logo.png";
        fetch(new Owner(), url, "GET");
        // HttpCache is shut down before RMSManager and reopened after it. An entry found
        // afterwards was read back from storage, and its file must still hold the logo's 99 bytes.
        HttpCache.onPause();
        HttpCache.exit();
        RMSManager.exit();
        RMSManager.init();
        HttpCache.init();
        assertNotNull(HttpCache.getInstance().get(url));
        assertEquals(99, HttpCache.getInstance().get(url).loadFile().length);
    }

    @Test
    public void droppedAndEvictedEntriesGiveBackTheirRoomAndFiles() throws Exception {
        // room for two of the small images (no larger entry of the home page gets in), not three
        int size = Settings.getMaxCacheSize(), unit = Settings.getMaxCacheUnitSize();
        Settings.setMaxCacheSize(250);
        Settings.setMaxCacheUnitSize(103);
        HttpCache.exit();
        // The cache is restarted after the limits change, and again in finally after they are
        // restored, so later tests get a cache built with the usual sizes.
        HttpCache.init();
        HttpCache cache = HttpCache.getInstance();
        try {
            // Starting empty means only this test's entries count against the 250.
            cache.clear();
            Owner o = new Owner();
            String logo = SHOP + "img/logo.png", item = SHOP + "img/item1.png";
            fetch(o, logo, "GET");
            // a lost file drops the entry on the next load, which fetches it again
            assertTrue(new java.io.File(cache.get(logo).getFileName()).delete());
            // After the entry was dropped, this fetch must download and store the logo again.
            fetch(o, logo, "GET");
            fetch(o, item, "GET");
            // Reading the logo and then the item makes the item the most recently used, so the
            // logo is the least recently used when the third entry arrives.
            HttpCacheObject kept = cache.get(logo);
            assertNotNull(kept);
            cache.get(item);
            // no room for a third: the least recently used goes, and its file with it
            fetch(o, logo + "?v=2", "GET");
            // The file name was taken from kept before the eviction, because the entry is gone
            // from the cache afterwards.
            assertFalse(new java.io.File(kept.getFileName()).exists());
        } finally {
            Settings.setMaxCacheSize(size);
            Settings.setMaxCacheUnitSize(unit);
            HttpCache.exit();
            HttpCache.init();
        }
    }

    @Test
    public void cookieIsSentBackToItsDomain() throws Exception {
        Owner o = new Owner();
        // The cookie is picked up from this response. The regex then requires form-echo's cookie
        // paragraph to hold exactly sid= followed by digits.
        fetch(o, SHOP + "img/item1.png", "GET");
        assertTrue(body(fetch(o, SHOP + "form-echo", "GET")).matches("(?s).*<p id=\"cookie\">sid=\\d+</p>.*"));
    }

    @Test
    public void redirectsAreFollowedAndReportedWithOp27() throws Exception {
        Owner o = new Owner();
        assertTrue(body(fetch(o, SHOP + "Shop-moved", "GET")).contains("New arrivals"));
        // The first op 27 report carries the new URL as its data and the method used to fetch it
        // as its type.
        assertEquals(SHOP + "Shop-page2", o.moves.get(0).getData());
        assertEquals("GET", o.moves.get(0).getType());

        // 303 turns the POST into a GET of the Location
        o.moves.clear();
        // The POST to form-see ends on a page that echoes GET, and the op 27 report for form-echo
        // says GET too.
        String page = body(fetch(o, SHOP + "form-see?q=1", "POST"));
        assertTrue(page, page.contains("<p id=\"method\">GET</p>"));
        assertEquals(SHOP + "form-echo", o.moves.get(0).getData());
        assertEquals("GET", o.moves.get(0).getType());
    }

    @Test
    public void compressedAndEncryptedBodiesAreDecoded() throws Exception {
        Owner o = new Owner();
        assertTrue(body(fetch(o, SHOP + "gz-page", "GET")).contains("Green tea"));
        Task enc = fetch(o, SHOP + "enc-page", "GET");
        assertTrue(body(enc).contains("Members only"));
        // After the body is decoded, the task's type reads application/xml.
        assertEquals("application/xml", enc.getType());
    }

    @Test
    public void postBodyReachesTheServer() throws Exception {
        // The method is given in lower case and arrives as POST. The query string becomes the
        // body: name=Li%20Lei&city=bj comes back as name=Li+Lei&city=bj, with the & shown as &amp;
        // by the echo page.
        String page = body(fetch(new Owner(), SHOP + "form-echo?name=Li%20Lei&city=bj", "post"));
        assertTrue(page, page.contains("<p id=\"method\">POST</p>"));
        assertTrue(page, page.contains("<p id=\"body\">name=Li+Lei&amp;city=bj</p>"));
    }

    @Test
    public void shortBodyIsResumedWithRange() throws Exception {
        // io-long-chunked is the same page, its 206 sent without Content-Length
        for (String name : new String[] { "long-page", "io-long-chunked" }) {
            String url = SHOP + name;
            String page = body(fetch(new Owner(), url, "GET"));
            assertEquals(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                    "stubs/www/mwp.shop-domain.example/long-page")), StandardCharsets.UTF_8), page);
            assertTrue(lastLog(url), lastLog(url).endsWith(" 206"));
        }
    }

    @Test
    public void unreachableHostFailsWithItsErrorCode() throws Exception {
        int closed;
        // The port is free and then closed, so nothing listens on it when the fetch connects.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Task t = fetch(new Owner(), "http://127.0.0.1:" + closed + "/x", "GET");
        assertTrue(t.isFailed());
        assertTrue(t.getErrCodeMessage(), t.getErrCodeMessage().startsWith("[20004]"));
    }

    @Test
    public void embedPrefetchesIntoCacheAndResReadsAssets() throws Exception {
        Owner o = new Owner();
        String url = SHOP + "img/banner.png";
        assertTrue(fetch(o, "embed://" + url, null).isComplete());
        assertEquals(104, HttpCache.getInstance().get(url).loadFile().length);

        Task res = fetch(o, "res://imageload/default5050.png", null);
        assertTrue(res.isComplete());
        assertEquals("image/png", res.getType());
    }
}

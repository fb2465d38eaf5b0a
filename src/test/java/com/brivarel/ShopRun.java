/*
 * Helpers the Robolectric tests share. serve starts the stub shop and routes all HTTP through it,
 * and waitFor polls a condition while draining the main looper. shown, open, blankScreen and parse
 * give tests a rendered page, a screen or a parsed document. Every wait goes through waitFor, so
 * work that background threads post to the main looper gets run.
 */
package com.brivarel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivarel.application.page.Page;
import com.brivarel.application.page.PageManager;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.WebParser;
import com.brivarel.engine.parser.core.MParser;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.platform.Settings;
import com.brivarel.stubs.ShopServer;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Test support: the stand-in shop server behind the JVM proxy, and waiting on the app's threads
 * while the main looper runs.
 */
public final class ShopRun {
    public static final String SHOP = "http://mwp.shop-domain.example/";

    private ShopRun() {
    }

    /** Serves root on a free port and points the JVM proxy at it. */
    public static HttpServer serve(String root) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so ShopServer can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpServer server = ShopServer.start(port, new File(root));
        // With the JVM proxy set, requests for the SHOP host reach the local server without its
        // name having to resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    /**
     * Fails the test after 20 s; between polls it idles the main looper and sleeps 20 ms so other
     * threads can progress.
     */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs work posted by the step that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the current page's URL starts with url, the page has been drawn and the parser
     * has ended the render pass (op 8 after the drawing; a page whose display is gone by then
     * draws itself again). A task without a stream comes back from the parser after it.
     */
    public static CWebDocument shown(String url) {
        waitFor(url, () -> {
            Page p = PageManager.getInstance().getCurrent();
            return p != null && p.getUrl().startsWith(url) && p.isShow();
        });
        AtomicBoolean passed = new AtomicBoolean();
        // A task of all nulls whose callback only sets the flag; queued behind the page's work, it
        // shows that the parser has got past that work.
        WebParser.getInstance().addTask(new Task(null, null, null, null, (i, t, op) -> passed.set(true)));
        waitFor("render pass of " + url, passed::get);
        return (CWebDocument) PageManager.getInstance().getCurrent().getDocument();
    }

    /** Loads url, the current page going into history, and waits for it. */
    public static CWebDocument open(String url) {
        PageManager.getInstance().load(url, "GET", null, true, true);
        return shown(url);
    }

    /** A 480x800 screen with a blank root, as Main makes it before the first page. */
    public static MScreen blankScreen() {
        Settings.setScreenWidth(480);
        Settings.setScreenHeight(800);
        // The screen size is set in Settings before the MScreen is built and registered with
        // ScreenManager.
        MScreen screen = new MScreen(RuntimeEnvironment.getApplication());
        ScreenManager.init(screen);
        screen.setRootComponent(new Component());
        return screen;
    }

    /** Parses an mxml text into its document. */
    public static CWebDocument parse(String xml) throws Exception {
        MParser parser = new MParser();
        // The text is encoded and read back as UTF-8 so non-ASCII text in the markup survives the
        // round trip.
        parser.parseDocument(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"), null);
        return (CWebDocument) parser.getDocument();
    }
}

/*
 * Checks how the in-app web view treats links, with Main running against a local server that
 * serves the stub shop. ScreenManager message 18 with an outside address makes a CWebView the
 * activity's content view. A Client built from that view is then used directly. Links outside the
 * shop load in the view and leave it showing. A link into the shop replaces it with the current
 * screen, which then loads the shop page. The finally block finishes and destroys the activity and
 * stops the server, even when a check fails.
 */
package com.brivarel.engine.render.control;

import static com.brivarel.ShopRun.SHOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.brivarel.ShopRun;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.entry.Main;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 14: in the web view an outside link stays there, and a link into the shop's domain
 * leaves it for the app, which loads the page.
 */
@RunWith(RobolectricTestRunner.class)
public class CWebViewTest {
    @Test
    public void shopDomainLinkReturnsToTheApp() throws Exception {
        HttpServer server = ShopRun.serve("stubs/www");
        ActivityController<Main> app = Robolectric.buildActivity(Main.class).setup();
        try {
            // Waits for the home page before the web view is opened over it.
            ShopRun.shown(Main.getHomeUrl());
            String outside = "http://www.example.org/page";
            ScreenManager.postMessage(18, outside);
            shadowOf(Looper.getMainLooper()).idle();
            CWebView view = (CWebView) shadowOf(app.get()).getContentView();
            // a typed key goes on to the page
            assertFalse(view.onKey(view, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
            // the client init() sets: Robolectric's WebView refuses focus, so init() stops before it
            WebViewClient client = view.new Client();
            // Calling onPageStarted first lets the client know the page it started from.
            client.onPageStarted(view, outside, null);

            String next = "http://www.example.org/next";
            // true means the client handled the link itself. The link was loaded in the same view,
            // which stays the content view.
            assertTrue(client.shouldOverrideUrlLoading(view, next));
            assertEquals(next, shadowOf(view).getLastLoadedUrl());
            assertSame(view, shadowOf(app.get()).getContentView());

            assertTrue(client.shouldOverrideUrlLoading(view, SHOP + "Shop-page2"));
            // A shop link hands the content view back to the current screen; the page is then
            // waited for like any other.
            assertSame(ScreenManager.getCurrent(), shadowOf(app.get()).getContentView());
            ShopRun.shown(SHOP + "Shop-page2");
        } finally {
            app.get().finish();
            // The controller runs through pause, stop and destroy after finish, so the next test
            // starts without this activity.
            app.pause().stop().destroy();
            server.stop(0);
        }
    }
}

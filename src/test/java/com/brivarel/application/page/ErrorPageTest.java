/*
 * Starts Main on the stub shop and opens a URL the server answers with 404. The page shown must be
 * the error page, with retry and back buttons laid out side by side. The current page must keep
 * the requested URL.
 */
package com.brivarel.application.page;

import static com.brivarel.ShopRun.SHOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivarel.ShopRun;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.render.core.Component;
import com.brivarel.entry.Main;
import com.brivarel.stubs.ShopServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 9: a page the server answers 404 ends as the packed error page, shown under the page's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorPageTest {
    @Test
    public void failedLoadShowsThePackedErrorPage() throws Exception {
        HttpServer server = ShopRun.serve("stubs/www");
        ActivityController<Main> app = Robolectric.buildActivity(Main.class).setup();
        try {
            // The home page has no retry element, so one found later comes from the error page.
            assertNull(ShopRun.shown(Main.getHomeUrl()).findFirstElement("retry"));
            String url = SHOP + "no-such-page";
            CWebDocument doc = ShopRun.open(url);
            assertTrue(ShopServer.LOG.contains("GET " + url + " 404"));
            assertNotNull(doc.findFirstElement("retry"));
            Component retry = (Component) doc.findFirstElement("retry").getDisplay();
            Component back = (Component) doc.findFirstElement("back").getDisplay();
            ((Component) doc.getDisplay()).validate();
            assertTrue("two buttons apart", back.getLayoutX() > retry.getLayoutX() + retry.getLayoutWidth());
            assertEquals(url, PageManager.getInstance().getCurrent().getUrl());
        } finally {
            app.get().finish();
            app.pause().stop().destroy();
            server.stop(0);
        }
    }
}

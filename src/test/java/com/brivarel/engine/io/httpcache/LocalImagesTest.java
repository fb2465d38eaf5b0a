package com.brivarel.engine.io.httpcache;

import static com.brivarel.ShopRun.SHOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.brivarel.ShopRun;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebImage;
import com.brivarel.entry.Main;
import com.brivarel.stubs.ShopServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 7: an image listed in assets/localcache comes from the bundle without a request, and a
 * default-image style gives its res:// picture while the src is missing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalImagesTest {
    @Test
    public void bundledImageNeedsNoRequestAndDefaultImageComesFromRes() throws Exception {
        HttpServer server = ShopRun.serve("stubs/www");
        ActivityController<Main> app = Robolectric.buildActivity(Main.class).setup();
        try {
            ShopRun.shown(Main.getHomeUrl());
            CWebDocument doc = ShopRun.open(SHOP + "img-page");
            ShopRun.waitFor("404 of the missing image", () -> ShopServer.LOG.contains("GET " + SHOP + "img/none.png 404"));
            Bitmap bundled = ((CWebImage) doc.findFirstElement("bundled")).getImage().getImage();
            assertEquals(32, bundled.getWidth());
            assertFalse(String.join("\n", ShopServer.LOG), String.join("\n", ShopServer.LOG).contains("images/logo.png"));

            CWebImage missing = (CWebImage) doc.findFirstElement("missing");
            assertNull(missing.getImage());
            assertEquals("res://imageload/default5050.png", missing.getStyle().default_image_object.getUrl());
            assertEquals(16, missing.getStyle().default_image_object.getImage().getWidth());
        } finally {
            app.get().finish();
            app.pause().stop().destroy();
            server.stop(0);
        }
    }
}

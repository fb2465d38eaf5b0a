package com.brivarel.engine.io.httpcache;

import static com.brivarel.ShopRun.SHOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.brivarel.ShopRun;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebImage;
import com.brivarel.engine.render.core.Component;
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
 * default-image style gives its res:// picture while the src is missing; a div's background image
 * shows behind a child that only inherits its colour.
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

            // the centre of the div's first bulb, under a child that only inherits its red
            Component bg = (Component) doc.findFirstElement("bg").getDisplay();
            ((Component) doc.getDisplay()).validate();
            Bitmap drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            bg.paint(new Canvas(drawn));
            // Pixel (12,12) is compared with the same pixel of the background image itself, so a
            // child filling that spot with its inherited red would fail.
            assertEquals(bg.getDocument().getStyle().background_image_object.getImage().getPixel(12, 12), drawn.getPixel(12, 12));
        } finally {
            // Teardown runs in finally, so a failed assertion still stops the activity and frees
            // the server.
            app.get().finish();
            app.pause().stop().destroy();
            server.stop(0);
        }
    }
}

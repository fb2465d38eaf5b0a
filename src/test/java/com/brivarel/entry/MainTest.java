/*
 * Starts the real Main activity through Robolectric against a local HTTP server for the shop
 * pages. It checks the start sequence, what pause and exit write to storage, and Settings setup on
 * a device with only Wi-Fi and no version name. Each test builds its own activity controller and
 * drives the lifecycle steps in order. ShopRun.shown waits until the home page is on screen before
 * it is read. Settings and RMSManager are static, so tests reset or reinitialize them wherever
 * they rely on fresh state.
 */
package com.brivarel.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivarel.ShopRun;
import com.brivarel.application.favorites.FavoritesManager;
import com.brivarel.application.service.NotificationService;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.render.control.CWebPageDisplay;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.oobe.OOBE;
import com.brivarel.platform.Settings;
import com.brivarel.util.RMSManager;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1 and 19: the start shows OOBE then the home page; pause and exit keep the tables. Run
 * with -Dscreenshot=FILE.png to save the screen as a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
    /**
     * One server serves the whole class; it is started before the first test and stopped after the
     * last.
     */
    private static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ShopRun.serve("stubs/www");
    }

    @AfterClass
    public static void stop() {
        // stop(0) closes the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void startShowsOobeThenTheHomePage() throws Exception {
        // setup takes the activity through create, start and resume before any check.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        assertEquals("Brivarel 示例商城", Settings.shopTitle);
        assertEquals(NotificationService.class.getName(),
                shadowOf(controller.get()).getNextStartedService().getComponent().getClassName());
        MScreen screen = (MScreen) ScreenManager.getCurrent();
        // Right after setup the first page may still be loading, so either the OOBE screen or the
        // page may be the root.
        assertTrue(screen.getRootComponent() instanceof OOBE
                || screen.getRootComponent() instanceof CWebPageDisplay);
        // Waits until the home page is shown; from then on the root must be that document's
        // display.
        CWebDocument doc = ShopRun.shown(Main.getHomeUrl());
        assertTrue(screen.getRootComponent() instanceof CWebPageDisplay);
        assertEquals(doc.getDisplay(), screen.getRootComponent());
        assertNotNull(doc.findElement("order"));

        String file = System.getProperty("screenshot");
        // The screenshot is optional, and without the system property nothing is written.
        if (file != null) {
            Bitmap bitmap = Bitmap.createBitmap(Settings.getScreenWidth(),
                    Settings.getScreenHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // finish is called before the lifecycle is run down, so pause, stop and destroy see an
        // activity that is finishing.
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    @Test
    public void pauseSavesCacheTablesAndExitSavesSettingsAndFavorites() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        ShopRun.shown(Main.getHomeUrl());
        java.io.File cacheTable = controller.get().getFileStreamPath(Settings.getRmsNamePrefix() + 0);
        // Cache table 0 is deleted first, so its existence after pause proves that pause wrote it.
        cacheTable.delete();
        controller.pause();
        assertTrue(cacheTable.exists());

        FavoritesManager.getInstance().add("f1", "shoes", "<p>Red shoes</p>");
        RMSManager.set(RMSManager.INDEX_HISTORY, new byte[] {1});
        RMSManager.save(RMSManager.INDEX_HISTORY);
        // History is saved as {1} and then cleared in memory only, so storage still holds the
        // saved bytes when the exit begins.
        RMSManager.clear(RMSManager.INDEX_HISTORY);
        Settings.fontIndex = 2;
        controller.get().finish();
        // The exit is finish followed by stop and destroy, with no second pause.
        controller.stop().destroy();

        // The in-memory font index is reset, so the 2 read from table 7 can only come from what
        // the exit saved.
        Settings.fontIndex = 0;
        assertEquals(2, RMSManager.get(7)[0]);
        String favorites = new String(FavoritesManager.getInstance().get("shoes").readAllBytes(), "UTF-8");
        assertTrue(favorites.contains("Red shoes"));
        // init reloads the tables from storage. History then comes back null, so the {1} saved
        // earlier did not survive the exit.
        RMSManager.init();
        assertNull(RMSManager.get(RMSManager.INDEX_HISTORY));
    }

    /** Settings on a Wi-Fi-only tablet whose package has no version name, as Main's first start inits it. */
    @Test
    public void settingsOnAWifiOnlyDeviceWithoutVersionName() {
        android.app.Application ctx = RuntimeEnvironment.getApplication();
        // The package version name is removed before Settings.init reads it.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = null;
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // No mobile network and a connected Wi-Fi network make a Wi-Fi-only device.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Clearing the singleton makes Settings.init build a fresh instance, as on a first start,
        // and RMSManager is initialized before it.
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        RMSManager.init();
        Settings.init(ctx);
        // A connected Wi-Fi network alone counts as a working network.
        assertTrue(Settings.getInstance().checkNetworkInfo());
    }
}

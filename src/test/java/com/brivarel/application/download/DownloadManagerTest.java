/*
 * Drives DownloadManager against the stub server and watches its notifications through
 * Robolectric's notification shadow. Each test starts the server and Main, queues a download
 * through download, then polls the notification's icon: the done icon means success and the
 * warning icon failure. The cancel test sends the notification's tap intent to NotiActionService
 * mid-transfer, then checks the server log, the notices and the file system.
 */
package com.brivarel.application.download;

import static com.brivarel.ShopRun.SHOP;
import static com.brivarel.ShopRun.shown;
import static com.brivarel.ShopRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivarel.ShopRun;
import com.brivarel.application.service.NotiActionService;
import com.brivarel.engine.base.Task;
import com.brivarel.entry.Main;
import com.brivarel.entry.R;
import com.brivarel.platform.Settings;
import com.brivarel.stubs.ShopServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Downloads through DownloadManager with their notification, from the stand-in shop.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private HttpServer server;
    private ActivityController<Main> app;
    private ShadowNotificationManager notices;

    @Before
    public void start() throws Exception {
        server = ShopRun.serve("stubs/www");
        app = Robolectric.buildActivity(Main.class).setup();
        shown(Main.getHomeUrl());
        notices = shadowOf((NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void exit() {
        app.get().finish();
        app.pause().stop().destroy();
        server.stop(0);
    }

    /** Starts a download as a page's op 11 hands it over; returns its notification id. */
    private int download(String name) {
        // The array holds an icon reference and a title for the notification.
        DownloadManager.getInstance().addTask(
                new Task(null, SHOP + "download/" + name, "GET", new String[] {"res://bulb.png", "Tea app"}));
        int id = -1;
        // The largest DownloadNotification id is taken as the one just added; other notifications
        // are skipped.
        for (Notification n : notices.getAllNotifications()) {
            if (n instanceof DownloadNotification) {
                id = Math.max(id, ((DownloadNotification) n).getID());
            }
        }
        assertTrue(id > 0);
        return id;
    }

    @Test
    public void downloadReachesHundredPercentAndTurnsToInstall() throws Exception {
        int id = download("tea.apk");
        waitFor("done", () -> notices.getNotification(id) != null
                && notices.getNotification(id).icon == android.R.drawable.stat_sys_download_done);
        Notification n = notices.getNotification(id);
        // The file lands under Settings.getFileUrl() with the URL's name; the stub sends 12000
        // bytes that begin with a known text.
        File file = new File(Settings.getFileUrl() + "tea.apk");
        assertTrue(Files.readString(file.toPath()).startsWith("tea package data"));
        assertEquals(12000, file.length());

        Intent install = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getPath(), install.getData().getPath());
        // The RemoteViews are inflated into a throwaway parent so the state text shown on
        // completion can be read.
        FrameLayout parent = new FrameLayout(app.get());
        TextView state = n.contentView.apply(app.get(), parent).findViewById(R.id.download_text_state);
        assertEquals("下载完成", String.valueOf(state.getText()));

        // a package sent without Content-Length ends at 100% too
        int chunked = download("chunked.apk");
        // Waits for the icon to leave the downloading state, then asserts which icon it became, so
        // a failure reports the wrong icon rather than a timeout.
        waitFor("chunked", () -> notices.getNotification(chunked) != null
                && notices.getNotification(chunked).icon != android.R.drawable.stat_sys_download);
        assertEquals(android.R.drawable.stat_sys_download_done, notices.getNotification(chunked).icon);
    }

    @Test
    public void failedDownloadTurnsToTheFailureNotice() {
        int id = download("no-such.apk");
        // The 404 answer for no-such.apk must end in the warning icon.
        waitFor("failed", () -> notices.getNotification(id) != null
                && notices.getNotification(id).icon == android.R.drawable.stat_sys_warning);
        // Android throws on a null intent; Robolectric keeps it as the tap intent
        assertNotNull(shadowOf(notices.getNotification(id).contentIntent).getSavedIntent());
    }

    @Test
    public void cancelMidWayStopsTheDownloadAndLeavesNoFile() throws Exception {
        String url = SHOP + "download/slow.apk";
        // Created before the download so the tap can be delivered to it as a start command.
        ServiceController<NotiActionService> service = Robolectric.buildService(NotiActionService.class).create();
        int id = download("slow.apk");
        Intent tap = shadowOf(notices.getNotification(id).contentIntent).getSavedIntent();
        // The tap intent names the download by its notification id.
        assertEquals(id, tap.getIntExtra("downloadID", -1));
        // the server sends 300 of the 1000 bytes and holds the connection for a second: the
        // download is mid-way, its 30% progress waiting on the main looper when the tap cancels it
        for (int i = 0; i < 250 && !ShopServer.LOG.contains("GET " + url + " 200 cut"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        service.withIntent(tap).startCommand(0, 1);
        // Cancelling removes the notice at once.
        assertNull(notices.getNotification(id));

        // past the dropped connection and a retry's delay: no resumed request, no notice back,
        // no file
        Thread.sleep(2000);
        // The condition is always true, so this only runs one final idle of the main looper,
        // applying any progress posted earlier.
        waitFor("idle", () -> true);
        assertTrue(ShopServer.LOG.contains("GET " + url + " 200 cut"));
        // No 206 entry means no ranged request resumed the download after the cut.
        assertFalse(ShopServer.LOG.contains("GET " + url + " 206"));
        assertNull(notices.getNotification(id));
        assertFalse(new File(Settings.getFileUrl() + "slow.apk").exists());
    }
}

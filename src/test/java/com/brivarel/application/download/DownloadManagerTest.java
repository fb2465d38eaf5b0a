package com.brivarel.application.download;

import static com.brivarel.ShopRun.SHOP;
import static com.brivarel.ShopRun.shown;
import static com.brivarel.ShopRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        DownloadManager.getInstance().addTask(
                new Task(null, SHOP + "download/" + name, "GET", new String[] {"res://bulb.png", "Tea app"}));
        int id = -1;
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
        File file = new File(Settings.getFileUrl() + "tea.apk");
        assertTrue(Files.readString(file.toPath()).startsWith("tea package data"));
        assertEquals(12000, file.length());

        Intent install = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getPath(), install.getData().getPath());
        FrameLayout parent = new FrameLayout(app.get());
        TextView state = n.contentView.apply(app.get(), parent).findViewById(R.id.download_text_state);
        assertEquals("下载完成", String.valueOf(state.getText()));
    }

    @Test
    public void cancelMidWayStopsTheDownloadAndLeavesNoFile() throws Exception {
        String url = SHOP + "download/slow.apk";
        int id = download("slow.apk");
        // the server cuts the body at 300 of 1000 bytes, and the download waits for its retry
        waitFor("the cut body", () -> ShopServer.LOG.contains("GET " + url + " 200 cut"));
        Intent tap = shadowOf(notices.getNotification(id).contentIntent).getSavedIntent();
        assertEquals(id, tap.getIntExtra("downloadID", -1));
        Robolectric.buildService(NotiActionService.class, tap).create().startCommand(0, 1);
        int cancelled = ShopServer.LOG.size();
        assertNull(notices.getNotification(id));

        // past the retry: no resumed request after the cancel, no notice back, no file
        Thread.sleep(1500);
        waitFor("idle", () -> true);
        assertTrue(ShopServer.LOG.lastIndexOf("GET " + url + " 206") < cancelled);
        assertNull(notices.getNotification(id));
        assertFalse(new File(Settings.getFileUrl() + "slow.apk").exists());
    }
}

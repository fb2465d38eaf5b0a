/*
 * Runs the background services from a cold start, as the system does. Each test starts the stub
 * server, builds a service with create and startCommand, and waits for network work through
 * ShopRun.waitFor. The notification test checks the feed's notice and where its tap leads, and the
 * resource test checks prefetching into HttpCache. The widget test creates both widgets under the
 * HomeScreen shadow, fills them from the feed and pages through items. It then swaps in an empty
 * server to get the error widget.
 */
package com.brivarel.application.service;

import static com.brivarel.ShopRun.SHOP;
import static com.brivarel.ShopRun.shown;
import static com.brivarel.ShopRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brivarel.ShopRun;
import com.brivarel.application.favorites.FavoritesManager;
import com.brivarel.engine.io.httpcache.HttpCache;
import com.brivarel.engine.render.control.NotificationScreen;
import com.brivarel.entry.Main;
import com.brivarel.entry.R;
import com.brivarel.platform.Settings;
import com.brivarel.widget.quadWidgetProvider;
import com.brivarel.widget.singleWidgetProvider;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The notification, resource and widget services on BaseService, fed by the stand-in shop and
 * started as the host starts them, before Main ever ran.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private HttpServer server;
    private ActivityController<Main> app;

    @Before
    public void start() throws Exception {
        server = ShopRun.serve("stubs/www");
    }

    @After
    public void stop() {
        exit();
        server.stop(0);
    }

    /**
     * Only some tests set up Main, so teardown checks for it first.
     */
    private void exit() {
        if (app != null) {
            app.get().finish();
            app.pause().stop().destroy();
        }
    }

    private static <T extends BaseService> T run(Class<T> service) {
        // Flags 0 and startId 1 mimic a first start; the running service is returned so tests can
        // call onStart on it directly.
        return Robolectric.buildService(service).create().startCommand(0, 1).get();
    }

    @Test
    public void notificationFeedPopsANoticeWhoseTapLoadsItsUrl() {
        // a favourite an earlier run kept; the process then starts again with the service
        app = Robolectric.buildActivity(Main.class).setup();
        FavoritesManager.getInstance().add("f1", "tea", "<p>Green tea</p>");
        exit();
        // Clearing the static instance makes the service run as in a fresh process where Main
        // never started.
        ReflectionHelpers.setStaticField(Main.class, "instance", null);
        NotificationService service = run(NotificationService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // the first tick only arms the service; the next one fetches the feed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Settings.getNotificationTime()));
        waitFor("notice", () -> shadowOf(nm).getNotification(0) != null);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Tea 20% off this weekend.", String.valueOf(n.tickerText));

        // The tap intent is handed straight to the service, as startId 2 after the first start.
        service.onStart(shadowOf(n.contentIntent).getSavedIntent(), 2);
        Intent open = shadowOf(service).getNextStartedActivity();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertEquals(SHOP + "Shop-page2", open.getStringExtra("url"));
        // Main is built from the service's intent, and the favourite kept before the restart must
        // still be there.
        app = Robolectric.buildActivity(Main.class, open).setup();
        shown(SHOP + "Shop-page2");
        assertNotNull(FavoritesManager.getInstance().get("tea"));

        Intent message = new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("type", 1).putExtra("title", "Shop").putExtra("message", "Closed on Sunday");
        // A message intent of type 1 replaces the activity's content view with a
        // NotificationScreen.
        app.newIntent(message);
        assertTrue(shadowOf(app.get()).getContentView() instanceof NotificationScreen);
    }

    @Test
    public void resourceListIsPrefetchedIntoTheCache() {
        String banner = SHOP + "img/banner.png";
        run(ResourceService.class);
        // Polls until the banner URL has an entry in HttpCache; the stored file must then hold
        // bytes.
        waitFor("prefetch", () -> HttpCache.getInstance().get(banner) != null);
        assertTrue(HttpCache.getInstance().get(banner).loadFile().length > 0);
    }

    /** The home screen: a provider-wide update reaches each widget of that provider. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the overload that takes widget ids, passing every id of the provider, so
            // getViewFor sees the update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private static String text(View widget, int id) {
        return String.valueOf(((TextView) widget.findViewById(id)).getText());
    }

    @Test
    @Config(shadows = HomeScreen.class)
    public void widgetFeedFillsBothWidgetsPagesAndFallsBackToTheErrorWidget() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // Cleared so the next started services are exactly those the single widget's onUpdate
        // starts, content first and then UI.
        shadowOf(ctx).clearStartedServices();
        int single = widgets.createWidget(singleWidgetProvider.class, R.layout.brivarel_singlewidget_layout);
        assertEquals(WidgetContentService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        assertEquals(singleWidgetUIService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        int quad = widgets.createWidget(quadWidgetProvider.class, R.layout.brivarel_quadwidget_layout);

        // mWidget is static and survives between services, so it is reset and the wait below sees
        // only the feed this service loads.
        WidgetContentService.mWidget = null;
        ServiceController<WidgetContentService> content = Robolectric.buildService(WidgetContentService.class);
        content.create().startCommand(0, 1);
        // Done once all five items are parsed and the first item's image has arrived.
        waitFor("widget feed", () -> WidgetContentService.mWidget != null
                && WidgetContentService.mWidget.getItemsNum() == 5 && WidgetContentService.mWidget.getItem(0).bitmap != null);

        singleWidgetUIService ui = run(singleWidgetUIService.class);
        assertEquals("Green tea", text(widgets.getViewFor(single), R.id.widget_content_p));
        assertEquals("12.00", text(widgets.getViewFor(single), R.id.widget_content_mp));
        // goNext moves the single widget to another item and goPre back to the first; the startIds
        // go on from 1.
        ui.onStart(new Intent("goNext"), 2);
        assertEquals("New", text(widgets.getViewFor(single), R.id.widget_singlebgtext_condition));
        ui.onStart(new Intent("goPre"), 3);
        assertEquals("Green tea", text(widgets.getViewFor(single), R.id.widget_content_p));

        quadWidgetUIService quadUi = run(quadWidgetUIService.class);
        // The quad widget shows items 0 to 3 in its four slots; goNext then puts another item in
        // the first slot.
        View q = widgets.getViewFor(quad);
        assertEquals("Green tea", text(q, R.id.quadwidget_content_p1));
        assertEquals("18.50", text(q, R.id.widget_singlebgtext_price2));
        assertEquals("Free delivery this week", text(q, R.id.quadwidget_content_p3));
        assertEquals("Oolong tea", text(q, R.id.quadwidget_content_p4));
        quadUi.onStart(new Intent("goNext"), 2);
        assertEquals("Jasmine tea back in stock", text(widgets.getViewFor(quad), R.id.quadwidget_content_p1));

        // a feed the server does not have: the packed error widget is shown instead
        content.destroy();
        // An empty temporary directory as the root leaves the server with no feed file.
        server.stop(0);
        server = ShopRun.serve(Files.createTempDirectory("empty").toString());
        WidgetContentService.mWidget = null;
        Robolectric.buildService(WidgetContentService.class).create().startCommand(0, 1);
        waitFor("error widget", () -> WidgetContentService.mWidget != null);
        // The fallback holds one item whose msg is the packed error widget's text.
        assertEquals(1, WidgetContentService.mWidget.getItemsNum());
        assertEquals("暂时无法获取内容，点击打开商城", WidgetContentService.mWidget.getItem(0).msg);
    }
}

/*
 * Starts the program. onCreate sets the static instance, inits storage, settings, screen size,
 * cache and favorites, then starts both services. Unless a notification screen takes over, it
 * builds the engine screen with load and queues message 1 to show it. load runs at most once,
 * guarded by mOOBELoaded. Activity results go to ScreenManager, and onDestroy tears the engine
 * down in reverse only when the activity is really finishing.
 */
package com.brivarel.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import com.brivarel.application.favorites.FavoritesManager;
import com.brivarel.application.page.PageManager;
import com.brivarel.application.service.NotificationService;
import com.brivarel.application.service.ResourceService;
import com.brivarel.engine.io.httpcache.HttpCache;
import com.brivarel.engine.parser.action.ActionParser;
import com.brivarel.engine.render.control.NotificationScreen;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.oobe.OOBE;
import com.brivarel.platform.Settings;
import com.brivarel.util.RMSManager;

/**
 * The start: inits the platform and the engine, starts the notification and resource services,
 * shows the OOBE screen and loads the shop's home page. Started with extras from a notification or a widget, it hands the intent to
 * NotificationScreen.
 */
public class Main extends Activity {

    /**
     * Set first in onCreate, because ScreenManager reaches the activity through getInstance.
     */
    private static Main instance;

    /**
     * The latest intent from onNewIntent; it stays null for an activity started only by onCreate.
     */
    private Intent mNewIntent;

    private boolean mOOBELoaded;

    private MScreen mScreen;

    /** Message 1 shows the engine's screen. */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Skipped while no screen exists yet, as happens when the notification screen was
            // shown instead of load.
            if (msg.what == 1 && mScreen != null) {
                setContentView(mScreen);
                mScreen.requestFocus();
            }
        }
    };

    public static Main getInstance() {
        return instance;
    }

    public static String getHomeUrl() {
        // Built from the settings domain and shopId, so Settings.initShopInfo must have run first.
        return "http://mwp." + Settings.getDomain() + "/Shop-index-shopid-" + Settings.shopId;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Intent getNewIntent() {
        return mNewIntent;
    }

    public boolean getOOBELoaded() {
        return mOOBELoaded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        RMSManager.init();
        Settings.init(this);
        Settings.initShopInfo();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen size is stored before load, because OOBE sizes itself from it.
        Settings.setScreenWidth(dm.widthPixels);
        Settings.setScreenHeight(dm.heightPixels);
        HttpCache.init();
        FavoritesManager.init();
        startService(new Intent(this, NotificationService.class));
        startService(new Intent(this, ResourceService.class));
        if (!showNotification()) {
            load();
            // Queued instead of shown directly, so the screen becomes content once onCreate has
            // returned.
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Makes the screen with the OOBE start screen as its root and loads the shop's home page.
     */
    public void load() {
        // A second call keeps the first screen and does not load the home page again.
        if (mOOBELoaded) {
            return;
        }
        mOOBELoaded = true;
        mScreen = new MScreen(this);
        // The screen is handed to ScreenManager before anything can post popups that anchor on it.
        ScreenManager.init(mScreen);
        mScreen.setRootComponent(new OOBE());
        PageManager.getInstance().load(getHomeUrl(), "GET", null, true, false);
    }

    private boolean showNotification() {
        NotificationScreen screen = new NotificationScreen(this);
        if (screen.init(this)) {
            setContentView(screen);
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so getNewIntent returns it before the notification screen is tried again.
        mNewIntent = intent;
        showNotification();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScreenManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageManager.onPause();
    }

    /**
     * Leaving the program saves settings and favorites and releases the engine and its screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy that is not finishing, such as a configuration change, returns here and keeps
        // the static engine state.
        if (!isFinishing()) {
            return;
        }
        PageManager.exit();
        // Clears ScreenManager's screen so it no longer refers to this activity's view.
        ScreenManager.init(null);
        ActionParser.exit();
        HttpCache.exit();
        FavoritesManager.exit();
        Settings.exit();
        RMSManager.exit();
    }
}

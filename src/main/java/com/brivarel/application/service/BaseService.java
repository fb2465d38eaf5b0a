/*
 * Gives subclasses a lifecycle of setup, a first update on start and a timer that repeats it, plus
 * helpers that queue IO and parser work. onStart reads mUpdateMilis when it builds the timer, so
 * subclasses must call setUpdateMilis in init, which onCreate runs after preparing the shared
 * storage, settings and cache.
 */
package com.brivarel.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.ITimer;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.base.Timer;
import com.brivarel.engine.io.IOManager;
import com.brivarel.engine.io.httpcache.HttpCache;
import com.brivarel.engine.parser.WebParser;
import com.brivarel.platform.Settings;
import com.brivarel.util.RMS;
import com.brivarel.util.RMSManager;

/**
 * Base of the timer-driven services: on create, the platform inits Main makes (a service may run
 * where Main never did: a widget added first, a restart), then init() once; a start
 * without an action runs update() at once and then every setUpdateMilis() milliseconds until
 * stop(). IO and parser work is handed on with the service as the task owner.
 */
public abstract class BaseService extends Service implements IEventHandler {

    /**
     * Read only when onStart builds the timer. A later change takes effect only after stop and a
     * new start.
     */
    private int mUpdateMilis;

    private Timer mTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        RMS.serviceContext = getApplicationContext();
        RMSManager.init();
        Settings.init(this);
        Settings.initShopInfo();
        HttpCache.init();
        init();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A second start while running leaves the timer as it is.
        if (mTimer == null) {
            mTimer = new Timer(mUpdateMilis, new ITimer() {
                public void doTimeout(Timer t) {
                    update();
                }
            }, this);
            // update runs here at once, and the timer's first call comes one period later, because
            // Timer.start posts with a delay.
            update();
            mTimer.start();
        }
    }

    @Override
    public void onDestroy() {
        // Stopping first removes the pending main-looper post, so update is not called on a
        // destroyed service.
        stop();
        super.onDestroy();
    }

    /**
     * Stops the periodic update; the next start without an action runs it again.
     */
    public void stop() {
        if (mTimer != null) {
            mTimer.stop();
            mTimer = null;
        }
    }

    protected void setUpdateMilis(int milis) {
        mUpdateMilis = milis;
    }

    protected void addIOTask(Object element, String url, String type, Object parameter) {
        // The service is the owner, so IO results come back to its own handleTask with initiator
        // 1.
        IOManager.getInstance().addTask(new Task(element, url, type, parameter, this));
    }

    protected void addParserTask(Task task) {
        WebParser.getInstance().addTask(task);
    }

    protected abstract void init();

    protected abstract void update();
}

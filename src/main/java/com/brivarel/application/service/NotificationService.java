/*
 * Background service that polls a notification feed and posts each notification element as a
 * system notification, and that relays a go-client intent into the main activity. init sets the
 * poll interval from settings and registers the notification tag handler. Each timer update after
 * the first queues a download of the feed URL, and handleTask hands that download to the parser.
 * The tag handler builds a CNotification from the element's attributes and text and posts it when
 * the element closes.
 */
package com.brivarel.application.service;

import android.content.Intent;
import android.os.Bundle;

import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.Tag2Handler;
import com.brivarel.entry.Main;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;
import com.brivarel.util.NotificationUtil;

import java.util.Hashtable;

public class NotificationService extends BaseService implements IEventHandler {

    private String URL = null;
    private static String TAG = "NotificationService";

    public static NotificationService instance;

    public static String GO_CLIENT = "goClient";

    private static Hashtable<String, Tag2Handler> tags = null;
    private static AttrParser mParser = null;

    /**
     * Static, so only the first timer tick in the whole process is skipped, even if the service is
     * created again.
     */
    private static boolean mRun = false;

    public NotificationService() {
        if (L.DEBUG)
            L.d(TAG, "NotificationService");

        URL = Settings.getNotificationUrl();

        instance = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null)
            return;

        // An intent without an action goes to the base service start, a go-client intent opens
        // Main, and any other action is ignored.
        if (intent.getAction() == null)
            super.onStart(intent, startId);
        else if (intent.getAction().equals(GO_CLIENT)) {
            Intent CIntent = new Intent(this, Main.class);
            Bundle mBundle = intent.getExtras();
            // Without extras nothing is launched; otherwise the extras are forwarded with the
            // current time in milliseconds stored under time.
            if (mBundle != null) {
                mBundle.putLong("time", System.currentTimeMillis());
                CIntent.putExtras(mBundle);
                CIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.startActivity(CIntent);
            }
        }
    }

    @Override
    public void update() {
        if (L.DEBUG)
            L.d(TAG, "on timer");

        // the first timer tick is skipped
        if (!mRun) {
            mRun = true;
        } else {
            addIOTask(null, URL, null, null);
        }
    }

    @Override
    public void handleTask(int initiator, Task task, int operation) {
        if (initiator == 1) {
            if (L.DEBUG)
                L.d(TAG, "receive resposne from IO");
            // Only a null element marks the feed download queued by update; responses that carry
            // an element are just logged.
            if (task.getElement() == null) {
                if (L.DEBUG)
                    L.d(TAG, "notification update");

                addParserTask(new Task(null, task.getData(), task.getType(), tags, this));
            } else {
                if (L.DEBUG)
                    L.d(TAG, "notification downloaded");
            }
        }
    }

    @Override
    protected void init() {
        if (L.DEBUG)
            L.d(TAG, "init");

        setUpdateMilis(Settings.getNotificationTime());
        // The handler table and attribute parser are static and built once; later init calls only
        // set the update interval.
        if (tags == null) {
            tags = new Hashtable<String, Tag2Handler>();
            tags.put("notification", new CNotificationTagHandler());

            if (mParser == null) {
                mParser = new AttrParser();
                mParser.registerName("title");
                mParser.registerName("url");
            }
        }
    }

    public void step() {
        if (L.DEBUG)
            L.d(TAG, "onTimer send update url");
    }

    class CNotification {
        private String title;
        private String url;
        private String content;
    }

    class CNotificationTagHandler extends Tag2Handler {
        @Override
        public Object handleStart(KXmlParser parser, Object param) {
            CNotification n = new CNotification();
            mParser.initValues(parser);
            // Values are read by index 0 and then 1, matching the order in which title and url
            // were registered in init.
            int i = 0;
            n.title = mParser.getValue(i++);
            n.url = mParser.getValue(i++);
            mParser.resetValues();
            return n;
        }

        @Override
        public void handleText(Object param, String txt) {
            if (param != null && param instanceof CNotification) {
                ((CNotification) param).content = txt;
            }
        }

        @Override
        public void handleEnd(Object param, Object parent) {
            if (param != null && param instanceof CNotification) {
                CNotification n = (CNotification) param;
                NotificationUtil.pop(instance, n.title, n.content, n.url);
            }
        }
    }
}

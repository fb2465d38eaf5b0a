/*
 * Passes a cancel request from a download notification to DownloadManager, then stops itself.
 * START_NOT_STICKY means the system does not restart it without an intent.
 */
package com.brivarel.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brivarel.application.download.DownloadManager;

/**
 * Started by tapping a running download's notification: cancels the download that the intent's
 * "downloadID" extra names.
 */
public class NotiActionService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives 0. Download IDs start at 1, so that cancel finds nothing.
        DownloadManager.getInstance().cancel(intent.getIntExtra("downloadID", 0));
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}

/*
 * Shows and updates a status-bar notification for one download task. The constructor builds a
 * custom RemoteViews layout from the task's icon source and title, posts it under the given ID,
 * and sets a tap that starts NotiActionService with that ID. handleTask receives progress, finish
 * and file-name events, records the needed change in mMsg, and posts this object to ScreenManager.
 * handleMessage reads mMsg and redraws the notification as in progress, completed with an install
 * tap, or failed. Both methods hold mLock, and the icon bitmap is recycled once a final state is
 * reached.
 */
package com.brivarel.application.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.brivarel.application.service.NotiActionService;
import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.entry.R;
import com.brivarel.platform.Settings;

import java.io.File;

public class DownloadNotification extends Notification implements
        IEventHandler {

    private Context mContext;
    private Intent intent;
    private int mID;
    private int progress;
    private Bitmap mIcon;
    private String mTitle;
    private String mIconSrc;
    private String mFileName;

    private RemoteViews view;
    private NotificationManager manager;
    private PendingIntent pendingIntent;

    private int mMsg;
    /**
     * Shared lock, so handleTask's writes to progress, mMsg and mFileName never interleave with
     * handleMessage's reads of them.
     */
    private Object mLock;

    public DownloadNotification(Context context, Task task, int ID) {
        mContext = context;
        mLock = new Object();
        mID = ID;

        this.icon = android.R.drawable.stat_sys_download;
        this.flags = FLAG_ONGOING_EVENT;

        manager = (NotificationManager)mContext
        .getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // The task parameter must be a String array of at least two entries: index 0 is the icon
        // source and index 1 the title.
        String[] params = (String[])task.getParameter();
        mIconSrc = params[0];
        mTitle = params[1];

        // build view
        view = new RemoteViews(mContext.getPackageName(),
                R.layout.download_noti);
        view.setTextViewText(R.id.downloading_title, mTitle);
        setIcon(task);
        this.contentView = view;

        // build intent
        intent = new Intent(mContext, NotiActionService.class);
        // A per-download action keeps each Intent distinct, so the PendingIntent below is not
        // matched with another download's intent and its extras.
        intent.setAction("download" + mID);

        Bundle bundle = new Bundle();
        bundle.putInt("downloadID", mID);

        intent.putExtras(bundle);

        pendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
        this.contentIntent = pendingIntent;

        // show
        manager.notify(mID, this);
        ScreenManager.postMessage(19, "准备下载[" + mTitle + "]");
    }

    private void setIcon(Task task) {

        // Builds a separate image request for the icon source. Only a cached entry with content is
        // used, and it is copied into an ARGB_8888 bitmap that belongs to this notification and is
        // later recycled by releaseIcon.
        Task imageTask = new Task(task.getElement(), mIconSrc, null, mIconSrc);
        imageTask.setPriority(300);

        IconCacheObject cacheObj = IconCache.getInstance().load(imageTask);
        if (cacheObj != null && cacheObj.getContentSize() > 0) {
            mIcon = cacheObj.getImage().copy(Bitmap.Config.ARGB_8888, false);
            imageTask.complete();
            imageTask.callback(2, 9);
        }

        // Without a usable cached image, the layout falls back to the app's default icon.
        if (mIcon != null) {
            view.setImageViewBitmap(R.id.update_image, mIcon);
        } else {
            view.setImageViewResource(R.id.update_image, R.drawable.icon);
        }

    }

    public int getID() {
        return mID;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    @Override
    public void handleTask(int initiator, Task task, int operation) {
        synchronized (mLock) {
            switch (operation) {
            case 1:
                // Operation 1 carries an Integer percentage. It is applied only when it changes
                // and is a multiple of 5. Starting from 0, a report of 5 updates, 7 is skipped,
                // and a repeated 5 is skipped. mMsg 999 selects the in-progress branch of
                // handleMessage.
                int tempProgress = ((Integer)task.getParameter()).intValue();
                if (tempProgress != progress && tempProgress % 5 == 0) {
                    progress = tempProgress;
                    mMsg = 999;
                    ScreenManager.postMessage(23, this);
                }
                break;
            case 22:
                // The download counts as complete only if the task did not fail and the last
                // recorded progress is exactly 100. A finish seen at 95 deletes the file and
                // selects the failure layout.
                if (task.isFailed() || progress != 100) {
                    Fail();
                    mMsg = 23;
                }
                else {
                    mMsg = 22;
                }
                ScreenManager.postMessage(23, this);
                break;
            case 27:
                // Operation 27 supplies the saved file name, and both the install intent and Fail
                // build their paths from it.
                mFileName = (String)task.getData();
                break;
            default:
                break;
            }
        }
    }

    public void handleMessage() {
        synchronized (mLock) {
            switch (mMsg) {
            case 22:
                // The ongoing notification is removed and reposted as auto-cancelling, with a tap
                // that opens the file under Settings.getFileUrl() as an APK.
                manager.cancel(mID);
                this.icon = android.R.drawable.stat_sys_download_done;
                this.flags = FLAG_AUTO_CANCEL;

                view.setTextViewText(R.id.download_text_noti, "点击安装");
                view.setTextColor(R.id.download_text_noti, 0xffcc3300);
                view.setTextViewText(R.id.download_text_state, "下载完成");

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile((File) com.brivarel.util.File
                        .openFile(Settings.getFileUrl().concat(mFileName))),
                "application/vnd.android.package-archive");
                contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
                manager.notify(mID, this);
                releaseIcon();
                // Returns early, so the shared notify at the end does not run for this branch.
                return;
            case 23:
                manager.cancel(mID);
                this.icon = android.R.drawable.stat_sys_warning;
                this.flags = FLAG_AUTO_CANCEL;
                // The failure state swaps in a separate layout, dropping the progress bar and
                // status texts, so the title has to be set again on the new view.
                view = new RemoteViews(mContext.getPackageName(),
                        R.layout.download_noti_fail);
                view.setImageViewResource(R.id.update_image,
                        R.raw.zz_zwarn_error_icon);
                view.setTextViewText(R.id.downloading_title, mTitle);
                this.contentView = view;
                contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
                releaseIcon();
                break;
            default:
                // Any other mMsg, including 999 and the initial 0, redraws the progress bar and
                // the percentage text.
                view.setProgressBar(R.id.update_progressbar, 100, progress,
                        false);
                view.setTextViewText(R.id.download_text_state, "下载中 "
                        + progress + "%");
                break;
            }
            manager.notify(mID, this);
        }
    }

    public void cancel() {
        // Deletes the partial file, frees the icon and removes the notification.
        Fail();
        releaseIcon();
        manager.cancel(mID);
    }

    public void Fail() {
        // Does nothing until a file name has been set by setFileName or operation 27.
        if (mFileName != null) {
            com.brivarel.util.File.deleteFile(Settings.getFileUrl().concat(mFileName));
        }
    }

    private void releaseIcon() {
        // The isRecycled check lets both a final state and cancel call this without recycling
        // twice.
        if (mIcon != null && !mIcon.isRecycled()) {
            mIcon.recycle();
        }
    }
}

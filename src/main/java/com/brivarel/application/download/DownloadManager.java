/*
 * Starts and tracks file downloads. addTask numbers each download, builds its notification and a
 * monitored IOTask whose owner is the inner Download, stores it in mDownloads by ID and queues it
 * on IOManager. IO callbacks then reach Download.handleTask, which passes progress and renames to
 * the notification. On the final callback it removes the entry and writes the stream to a file.
 * cancel, reached from NotiActionService, removes the entry first and flags the Download so that
 * any later callbacks are dropped.
 */
package com.brivarel.application.download;

import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.io.IOManager;
import com.brivarel.engine.io.IOTask;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.entry.Main;
import com.brivarel.platform.Settings;
import com.brivarel.util.File;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Runs the downloads a page hands over (operation 11): each gets a DownloadNotification, is
 * fetched through IOManager and saved under Settings.getFileUrl().
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * Pre-incremented, so IDs start at 1 and do not repeat within a run. The same number goes to
     * the notification, whose getID() later removes the entry.
     */
    private int mLastID;

    /**
     * A Hashtable, because the unsynchronized cancel and the IO worker's callback both remove
     * entries and its methods lock on their own.
     */
    private final Hashtable<Integer, Download> mDownloads = new Hashtable<Integer, Download>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * @param task data is the URL, parameter the {icon source, title} pair the notification shows
     */
    public synchronized void addTask(Task task) {
        String url = (String) task.getData();
        Download d = new Download();
        d.fileName = fileName(url);
        d.noti = new DownloadNotification(Main.getInstance(), task, ++mLastID);
        d.noti.setFileName(d.fileName);
        // The new Task keeps the caller's element and type but is owned by d, so IO results go to
        // d instead of the caller. It is wrapped as an IOTask here because IOManager queues an
        // IOTask as it is, which keeps the monitored flag.
        d.io = new IOTask(new Task(task.getElement(), url, task.getType(), null, d));
        d.io.setMonitored(true);
        // Stored before the task is queued, so the remove in the finishing callback always finds
        // the entry.
        mDownloads.put(mLastID, d);
        IOManager.getInstance().addTask(d.io);
    }

    /**
     * Stops the download under id, removes its notification and deletes its file.
     */
    public void cancel(int id) {
        Download d = mDownloads.remove(id);
        if (d != null) {
            d.canceled = true;
            // Marks the IOTask canceled so the worker skips its report, then aborts the transfer
            // if a worker is running it; the owner matched there is d.
            d.io.cancel();
            IOManager.getInstance().cancelCurrentTask(d);
            // a progress update already posted would show the notification again
            ScreenManager.removeMessages(23, d.noti);
            d.noti.cancel();
        }
    }

    /** The last path segment of the URL, without its query. */
    private static String fileName(String url) {
        int end = url.indexOf('?');
        if (end == -1) {
            end = url.length();
        }
        return url.substring(url.lastIndexOf('/', end - 1) + 1, end);
    }

    /**
     * One running download: turns its IO callbacks into the notification's operations.
     */
    private class Download implements IEventHandler {
        private DownloadNotification noti;
        private IOTask io;
        private String fileName;
        /**
         * Volatile because cancel sets it on a different thread from the IO worker that reads it
         * in handleTask.
         */
        private volatile boolean canceled;

        @Override
        public void handleTask(int initiator, Task task, int operation) {
            if (canceled) {
                return;
            }
            // 22 is the final report. The entry is removed first so that cancel can no longer
            // reach it, and a failed save turns a complete task into a failed one before the
            // notification sees it.
            if (operation == 22) {
                mDownloads.remove(noti.getID());
                if (task.isComplete() && !save(task.getData())) {
                    task.fail("Failed to save " + fileName);
                }
                noti.handleTask(initiator, task, 22);
            } else if (task.getParameter() instanceof Integer) {
                // 27: a redirect moved the download, so the file takes the new URL's name.
                fileName = fileName((String) task.getData());
                noti.handleTask(initiator, new Task(null, fileName, null), 27);
            } else if (task.getParameter() instanceof String) {
                // A String parameter carries the progress as decimal text, which is passed on as
                // an Integer under the notification's operation 1.
                Integer percent = Integer.valueOf((String) task.getParameter());
                noti.handleTask(initiator, new Task(null, null, percent), 1);
            }
        }

        /**
         * Reads the whole stream into memory, then writes it to Settings.getFileUrl() plus
         * fileName. Any exception leaves ret at -1, so only a writeFile result of 0 counts as
         * saved.
         */
        private boolean save(Object data) {
            int ret = -1;
            try {
                byte[] bytes = File.readFile((InputStream) data);
                OutputStream out = File.openOutputStream(File.openFile(Settings.getFileUrl().concat(fileName)));
                ret = File.writeFile(out, bytes);
                out.close();
            } catch (Exception e) {
            }
            return ret == 0;
        }
    }
}

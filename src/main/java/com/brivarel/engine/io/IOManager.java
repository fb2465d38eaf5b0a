/*
 * addTask wraps a task and queues it. A worker in work() takes the highest-priority task, records
 * it in mRunning so cancelCurrentTask can reach it, and calls run. run picks between a bundled
 * resource, the HTTP cache and a live request through the one shared HttpProtocol. Its result
 * decides whether the owner hears of the task: false means canceled or queued again, and the
 * worker stays silent. The mQueue monitor guards the waiting and the handover. exit shuts
 * everything down, and the next getInstance builds a fresh manager.
 */
package com.brivarel.engine.io;

import com.brivarel.engine.base.ITaskManager;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.base.TaskPriorityQueue;
import com.brivarel.engine.io.core.IOResponse;
import com.brivarel.engine.io.httpcache.HttpCache;
import com.brivarel.engine.io.httpcache.HttpCacheObject;
import com.brivarel.platform.Settings;
import com.brivarel.util.File;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Runs IO tasks on Settings.getMaxIOConnections() worker threads, highest priority first.
 * http:// goes through HttpProtocol, embed:// fetches a resource over HTTP into the cache as an
 * embedded resource, res:// reads a bundled asset (or its cache entry). Each task is reported to
 * its owner with callback(1, 22) once complete or failed; progress and URL changes come as 999.
 */
public class IOManager implements ITaskManager {
    private static final String EMBED = "embed://";
    private static final String RES = "res://";

    /**
     * Built lazily by init or getInstance, and set back to null by exit.
     */
    private static IOManager mSingleton;

    private final TaskPriorityQueue mQueue = new TaskPriorityQueue();
    /**
     * Tasks that workers are processing. cancelCurrentTask iterates it under the Vector's own
     * lock, which blocks the workers' removes during that loop.
     */
    private final Vector<IOTask> mRunning = new Vector<IOTask>();
    private final HttpProtocol mHttp = new HttpProtocol();
    private Thread[] mWorkers;
    /**
     * Volatile so workers see exit's request without taking a lock.
     */
    private volatile boolean mStop;

    private IOManager() {
    }

    public static synchronized void init() {
        if (mSingleton == null) {
            final IOManager mgr = new IOManager();
            mgr.mHttp.init();
            // The worker count is fixed when the manager is built. A changed setting applies only
            // after exit and a new init.
            mgr.mWorkers = new Thread[Settings.getMaxIOConnections()];
            for (int i = 0; i < mgr.mWorkers.length; i++) {
                mgr.mWorkers[i] = new Thread(new Runnable() {
                    public void run() {
                        mgr.work();
                    }
                }, "IO-" + i);
                // Daemon threads do not keep the JVM alive.
                mgr.mWorkers[i].setDaemon(true);
                mgr.mWorkers[i].start();
            }
            // Published only after the workers have started. Because init and getInstance are
            // synchronized, callers never get a partly built manager.
            mSingleton = mgr;
        }
    }

    public static synchronized IOManager getInstance() {
        if (mSingleton == null) {
            init();
        }
        return mSingleton;
    }

    /** Saves the HTTP cache tables while the program is in the background. */
    public static void onPause() {
        HttpCache.onPause();
    }

    /** Drops queued tasks, cancels running ones and stops the workers. */
    public static synchronized void exit() {
        if (mSingleton != null) {
            IOManager mgr = mSingleton;
            // Cleared first, so the next getInstance builds a new manager instead of returning
            // this one.
            mSingleton = null;
            mgr.mStop = true;
            mgr.removeAllTasks();
            // A null owner cancels every running task. The interrupts wake workers blocked in
            // wait, which then see mStop and return.
            mgr.cancelCurrentTask(null);
            for (Thread t : mgr.mWorkers) {
                t.interrupt();
            }
            mgr.mHttp.exit();
        }
    }

    /**
     * A Task is carried as a new IOTask; an IOTask (a retry, or one marked expensive or
     * monitored by its caller) is queued as it is.
     */
    public void addTask(Task task) {
        IOTask t;
        if (task instanceof IOTask) {
            t = (IOTask) task;
        } else {
            t = new IOTask(task);
            Object data = t.getData();
            if (data instanceof String && ((String) data).startsWith(EMBED)) {
                t.setData(((String) data).substring(EMBED.length()));
                t.setEmbedded(true);
            }
        }
        synchronized (mQueue) {
            mQueue.addElement(t);
            // notify wakes a single waiting worker, which is enough because a single task was
            // added.
            mQueue.notify();
        }
    }

    public void removeAllTasks() {
        synchronized (mQueue) {
            // Only queued tasks are dropped. Running ones go on and are still reported.
            mQueue.removeAllElements();
        }
    }

    /** Cancels the running tasks of the owner (all of them for null). */
    public void cancelCurrentTask(Object owner) {
        synchronized (mRunning) {
            for (IOTask t : mRunning) {
                // The owner is compared by identity, and the report of a canceled task is skipped
                // later in work.
                if (owner == null || t.getOwner() == owner) {
                    t.cancel();
                    if (t.getProtocol() != null) {
                        t.getProtocol().cancelRequest(t);
                    }
                }
            }
        }
    }

    private void work() {
        while (!mStop) {
            IOTask t;
            synchronized (mQueue) {
                // A loop rather than a single wait, so interrupts and spurious wakeups wait again
                // unless mStop is set.
                while (mQueue.isEmpty() && !mStop) {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (mStop) {
                    return;
                }
                t = (IOTask) mQueue.remove(0);
                // Added while the queue lock is held, so a taken task is never in neither
                // collection.
                mRunning.add(t);
            }
            boolean report = false;
            try {
                report = run(t);
            } catch (RuntimeException e) {
                t.fail("[20002] " + e);
                report = true;
            } finally {
                // Removed before the callback, so the owner's handler runs after the task has left
                // mRunning.
                mRunning.remove(t);
            }
            // A canceled task is never reported, even when its transfer finished.
            if (report && !t.isCanceled()) {
                t.callback(1, 22);
            }
        }
    }

    /**
     * Returns true when the task ends here (complete or failed), false when it was canceled or
     * queued again for a retry.
     */
    private boolean run(IOTask t) {
        // Set before any branch, so cancelCurrentTask can call cancelRequest even while a resource
        // or cache lookup runs.
        t.setProtocol(mHttp);
        Object data = t.getData();
        if (data instanceof String && ((String) data).startsWith(RES)) {
            return loadResource(t, (String) data);
        }
        if (!mHttp.validateRequest(t)) {
            t.fail("[10001] Invalid Request - " + data);
            return true;
        }
        String url = (String) t.getData();
        // The cache is consulted only on a first, non-embedded attempt that is not a POST, and a
        // hit completes the task without a request.
        if (!t.isEmbedded() && t.getRetry() == 0 && !HttpProtocol.POST.equalsIgnoreCase(t.getType())
                && HttpCache.getInstance().check(t)) {
            t.complete();
            return true;
        }
        IOResponse rsp = mHttp.handleRequest(t);
        // A null response, or a cancel during the request, ends here with no report to the owner.
        if (rsp == null || t.isCanceled()) {
            return false;
        }
        // handleResponse turns type and data into the body's; a retry needs the request back
        String method = t.getType();
        Object target = t.getData();
        if (mHttp.handleResponse(rsp) == 0) {
            if (t.isEmbedded()) {
                // Code 21001 is left out of the embedded store; any other success code is stored.
                if (rsp.getCode() != 21001) {
                    storeEmbedded(t, url);
                }
            } else {
                mHttp.finishRequest(t);
            }
            t.complete();
            return true;
        }
        if (t.isCanceled()) {
            return false;
        }
        // A status the server answered with, or too many redirects, stays the same on a retry.
        int code = rsp.getCode();
        t.setType(method);
        t.setData(target);
        // true from retryRequest means the task was queued again, so the worker stays silent.
        // Otherwise the failure text is the code in brackets followed by the response message.
        if (code != 20001 && code != 20003 && mHttp.retryRequest(t)) {
            return false;
        }
        t.fail("[" + code + "] " + rsp.getMessage());
        return true;
    }

    private boolean loadResource(IOTask t, String url) {
        if (!HttpCache.getInstance().check(t)) {
            String name = url.substring(RES.length());
            InputStream in = File.getAssetsFile(name);
            if (in == null) {
                t.fail("[10003] Resource Not Found - " + url);
                return true;
            }
            t.setData(in);
            t.setType(URLConnection.guessContentTypeFromName(name));
        }
        t.complete();
        return true;
    }

    /**
     * The decoded body is kept under the requested URL as an embedded resource, which the LRU
     * never evicts; it lasts as long as the bundled ones.
     */
    private void storeEmbedded(IOTask t, String url) {
        if (t.getData() instanceof InputStream) {
            // The body is read in full so it can both go into the cache and be handed on. The
            // task's data becomes a new stream over the same bytes, because the original has been
            // consumed.
            byte[] body = File.readFile((InputStream) t.getData());
            if (body != null) {
                HttpCacheObject co = new HttpCacheObject(url);
                co.setData(body);
                co.setContentType(t.getType());
                co.setExpireTime(System.currentTimeMillis() + Settings.getLocalexpired());
                HttpCache.getInstance().addEmbedResource(url, co);
                t.setData(new ByteArrayInputStream(body));
            }
        }
    }
}

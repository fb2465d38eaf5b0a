/*
 * Repeats a callback by reposting itself to a main-looper Handler. mStarted, guarded by the
 * object's lock, decides whether each run fires and whether it reposts.
 */
package com.brivarel.engine.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer on the main looper: calls listener.doTimeout every period milliseconds from
 * start until stop. The listener is handed the Timer itself; the param is not kept.
 */
public class Timer implements Runnable {
    private final long mPeriod;
    private final ITimer mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted;

    public Timer(long period, ITimer listener, Object param) {
        mPeriod = period;
        mListener = listener;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public synchronized void start() {
        if (!mStarted) {
            mStarted = true;
            // The first call comes one period after start, not at once.
            mHandler.postDelayed(this, mPeriod);
        }
    }

    public synchronized void stop() {
        mStarted = false;
        // removeCallbacks drops the pending post. Clearing the flag also covers a run that has
        // already been dequeued.
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!isStarted()) {
            return;
        }
        // The listener runs outside the lock, so it may call stop. The flag is checked again
        // before reposting, so a stop during doTimeout ends the cycle.
        mListener.doTimeout(this);
        synchronized (this) {
            if (mStarted) {
                mHandler.postDelayed(this, mPeriod);
            }
        }
    }
}

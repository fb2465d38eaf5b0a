/*
 * Drives a frame loop for a component through one Handler shared by all animations. mFrame is this
 * instance's single posted callback, so removing it cancels exactly this animation's pending frame
 * and no other.
 */
package com.brivarel.engine.render.core;

import android.os.Handler;
import android.os.Looper;

/**
 * A component that moves by frames: submit(period, frames) calls step() every period
 * milliseconds on the main looper, repainting when a step changed something, until the frames
 * are used up (-1 runs without end) or isRunning() turns false; onComplete() then follows.
 */
public abstract class Animation extends Component {

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private int mPeriod;
	private int mFrames;
	private final Runnable mFrame = new Runnable() {
		public void run() {
			frame();
		}
	};

	/**
	 * Replaces any animation this component is running.
	 */
	public void submit(int period, int frames) {
		sHandler.removeCallbacks(mFrame);
		mPeriod = period;
		mFrames = frames;
		// A count of 0 only cancels: nothing is posted and onComplete is not called.
		if (frames != 0) {
			sHandler.postDelayed(mFrame, period);
		}
	}

	private void frame() {
		if (isRunning()) {
			if (step()) {
				repaint();
			}
			// Only a positive count counts down, so -1 never reaches 0. With frames 3, the third
			// call brings it to 0, skips the repost and completes in the same callback.
			if (mFrames > 0) {
				mFrames--;
			}
			if (mFrames != 0 && isRunning()) {
				sHandler.postDelayed(mFrame, mPeriod);
				return;
			}
		}
		mFrames = 0;
		onComplete();
		repaint();
	}

	/**
	 * Drops the pending frames without calling onComplete.
	 */
	public void stop() {
		sHandler.removeCallbacks(mFrame);
		mFrames = 0;
	}

	public abstract boolean step();

	public abstract boolean isRunning();

	public abstract void onComplete();

	public void release() {
		stop();
		super.release();
	}
}

/*
 * Connects Android view callbacks to the component tree rooted at mRoot. onDraw validates and
 * positions the tree only when an invalidate reached the root, then paints it. A touch runs as a
 * small state machine over mTarget, the press point, mPanning, mHorizontal, mHeld and a delayed
 * hold callback, and it emits gestures that climb from the hit component. Keys climb from the
 * focus in the same way.
 */
package com.brivarel.engine.render.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.brivarel.engine.render.control.CWebCoverFlowDisplay;
import com.brivarel.platform.Settings;

/**
 * The Android view that shows a root component. Drawing lays the tree out when it is invalid and
 * paints it. Touches become gestures for the component under the finger, passed up the parents
 * until one handles them: 21 press, 22 click, 23 hold, 24/25 vertical/horizontal flick (param the
 * finger's distance from the press, positive down/right), 26/27 vertical/horizontal pan (param the
 * last move reversed, positive up/left), 28 release after a pan or hold. Keys go to the focus and
 * its parents as onKey(12 pressed or 13 released, key code); arrows act once, on release.
 */
public class MScreen extends View {

	/** A pan released within this many milliseconds of the press is a flick. */
	private static final int FLICK_TIME = 300;

	private Component mRoot;
	private Component mFocus;
	private final Rect mPosition = new Rect();

	/**
	 * Component hit at the press; every gesture of one touch starts here, and null sends them to
	 * the root.
	 */
	private Component mTarget;
	private int mDownX;
	private int mDownY;
	private int mLastX;
	private int mLastY;
	private long mDownTime;
	private boolean mPanning;
	/**
	 * Pan direction, decided once when the finger first leaves the slop square.
	 */
	private boolean mHorizontal;
	/**
	 * Set when the hold callback fired, so the release is reported as 28 rather than as a click.
	 */
	private boolean mHeld;
	private final int mSlop;
	private final Runnable mHold = new Runnable() {
		public void run() {
			mHeld = true;
			gesture(23, 0);
		}
	};

	public MScreen(Context context) {
		super(context);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public Component getRootComponent() {
		return mRoot;
	}

	/**
	 * The old root goes back to its parent's screen (none for a page root) and is laid out there
	 * again; the new one is laid out on the next draw.
	 */
	public void setRootComponent(Component root) {
		Component old = mRoot;
		mRoot = root;
		// The old focus belongs to the old tree and is forgotten.
		mFocus = null;
		if (old != null && old.getScreen() == this) {
			old.setScreen(old.getParent() != null ? old.getParent().getScreen() : null);
			old.invalidate();
		}
		if (root != null) {
			root.setScreen(this);
			root.invalidate();
		}
		postInvalidate();
	}

	public Component getFocus() {
		return mFocus;
	}

	/**
	 * Moves the focus: the old component loses it, the new one (if any) takes it.
	 */
	public void setFocus(Component focus) {
		if (mFocus == focus) {
			return;
		}
		Component old = mFocus;
		mFocus = focus;
		if (old != null) {
			old.setFocus(false);
		}
		if (focus != null) {
			focus.setFocus(true);
		}
		postInvalidate();
	}

	/**
	 * The screen's area: the view's size, or the screen size from Settings before it is laid out.
	 */
	public Rect getPosition() {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			w = Settings.getScreenWidth();
			h = Settings.getScreenHeight();
		}
		mPosition.set(0, 0, w, h);
		return mPosition;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mRoot != null) {
			mRoot.invalidate();
		}
	}

	protected void onDraw(Canvas canvas) {
		Component root = mRoot;
		if (root == null) {
			return;
		}
		// validate must come first, because checkRealPosition uses the fresh layout sizes and
		// positions. Positions and clips are recomputed only when the root was invalid.
		if (!root.isValid()) {
			root.validate();
			root.checkRealPosition(getPosition());
		}
		root.paint(canvas);
	}

	/**
	 * The deepest laid-out component whose visible clip holds the point.
	 */
	private Component hit(Component c, int x, int y) {
		// A hidden or concealed component has an empty clip, so its subtree is never hit.
		if (!c.getVisibleClip().contains(x, y)) {
			return null;
		}
		// Children are tried last to first, matching paint order, so the one drawn on top wins.
		for (int i = c.countComponents() - 1; i >= 0; i--) {
			Component child = c.getComponent(i);
			if (c.lays(child)) {
				Component found = hit(child, x, y);
				if (found != null) {
					return found;
				}
			}
		}
		return c;
	}

	/**
	 * From the touched component up to the root, until one handles the gesture.
	 */
	private void gesture(int event, int param) {
		for (Component c = mTarget != null ? mTarget : mRoot; c != null; c = c.getParent()) {
			// The walk ends at the root even when the root has a parent elsewhere, so gestures
			// never leave this screen's tree.
			if (c.onGesture(event, param) || c == mRoot) {
				break;
			}
		}
		postInvalidate();
	}

	public boolean onTouchEvent(MotionEvent e) {
		if (mRoot == null) {
			return false;
		}
		int x = (int) e.getX();
		int y = (int) e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside the root's visible clip gives null, and then every gesture of this
			// touch goes to the root.
			mTarget = hit(mRoot, x, y);
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDownTime = e.getEventTime();
			mPanning = false;
			mHeld = false;
			for (Component c = mTarget; c != null; c = c.getParent()) {
				if (c instanceof CWebCoverFlowDisplay) {
					((CWebCoverFlowDisplay) c).markTouchedXY(x, y);
				}
			}
			gesture(21, 0);
			// The hold fires unless a move past the slop, a release or a cancel removes it first.
			postDelayed(mHold, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPanning) {
				// Movements within the system touch slop of the press point are ignored until a
				// pan starts.
				if (Math.abs(x - mDownX) < mSlop && Math.abs(y - mDownY) < mSlop) {
					break;
				}
				mPanning = true;
				mHorizontal = Math.abs(x - mDownX) > Math.abs(y - mDownY);
				removeCallbacks(mHold);
			}
			// Example: a vertical pan from y 200 to 190 sends 26 with 10; moving back down to 195
			// then sends -5.
			int delta = mHorizontal ? mLastX - x : mLastY - y;
			if (delta != 0) {
				gesture(mHorizontal ? 27 : 26, delta);
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(mHold);
			// Example: a horizontal flick pressed at x 100 and released at x 40 within 300 ms
			// sends 25 with -60, the reverse sign of the pan steps.
			if (mPanning && e.getEventTime() - mDownTime < FLICK_TIME) {
				gesture(mHorizontal ? 25 : 24, mHorizontal ? x - mDownX : y - mDownY);
			} else if (mPanning || mHeld) {
				gesture(28, 0);
			} else {
				gesture(22, 0);
			}
			mTarget = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mHold);
			if (mPanning || mHeld) {
				gesture(28, 0);
			}
			mTarget = null;
			break;
		default:
			break;
		}
		return true;
	}

	private static boolean isArrow(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
	}

	/**
	 * From the focus up to the root, until one handles the key; from the root when the focus is
	 * no longer in this screen's tree, and then an arrow goes down the tree, so that a section
	 * with nothing focused yet focuses its first focusable.
	 */
	private boolean key(int event, int keyCode) {
		Component start = mRoot;
		// The focus is used only if walking its parents reaches this root; a focus outside this
		// tree restarts the walk at the root.
		for (Component c = mFocus; c != null; c = c.getParent()) {
			if (c == mRoot) {
				start = mFocus;
				break;
			}
		}
		boolean handled = false;
		for (Component c = start; c != null && !handled; c = c.getParent()) {
			handled = c.onKey(event, keyCode);
			if (c == mRoot) {
				break;
			}
		}
		// Only when the walk started from the root: the first child, depth first, that takes the
		// arrow handles it.
		if (!handled && start == mRoot && isArrow(keyCode)) {
			handled = down(mRoot, event, keyCode);
		}
		postInvalidate();
		return handled;
	}

	private boolean down(Component c, int event, int keyCode) {
		for (int i = 0; i < c.countComponents(); i++) {
			Component child = c.getComponent(i);
			// A child's own handler is asked before its descendants, and the search stops at the
			// first one that returns true.
			if (c.lays(child) && (child.onKey(event, keyCode) || down(child, event, keyCode))) {
				return true;
			}
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An arrow press is consumed without dispatch, so only its release reaches the components;
		// other presses go through key.
		if (mRoot != null && (isArrow(keyCode) || key(12, keyCode))) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mRoot != null && key(13, keyCode)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}

/*
 * Builds a screen by hand with a 480×800 root and one 200×100 child at (20, 10), feeds it raw
 * touch and key events, and reads the order of calls that the Recorder components log. A
 * component's onGesture return value decides propagation. False sends the same gesture and
 * parameter on to the parent, which shows up as consecutive child and root entries in the log.
 * Focus is set and cleared through the screen and checked on the component.
 */
package com.brivarel.engine.render.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brivarel.platform.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Touches and keys on the screen become gestures and keys of the component under the finger or in
 * focus, passed up the parents until one handles them.
 */
@RunWith(RobolectricTestRunner.class)
public class MScreenTest {

	private final List<String> log = new ArrayList<String>();
	private MScreen screen;
	private Recorder root;
	private Recorder child;

	/** Logs what reaches it; handles the gestures it is given. */
	class Recorder extends Component {
		private final String name;
		/**
		 * Gesture codes this recorder claims. onGesture returns true only for these, so any other
		 * code goes on to the parent.
		 */
		private final List<Integer> handled;

		Recorder(String name, Integer... handled) {
			this.name = name;
			this.handled = Arrays.asList(handled);
		}

		public boolean onGesture(int event, int param) {
			log.add(name + event + ":" + param);
			return handled.contains(event);
		}

		/**
		 * Always returns true, so key events stop at the focused component and never reach its
		 * parents.
		 */
		public boolean onKey(int event, int param) {
			log.add(name + "key" + event + ":" + param);
			return true;
		}
	}

	@Before
	public void setUp() {
		// Screen size is static Settings state and is set before the screen is built from it.
		Settings.setScreenWidth(480);
		Settings.setScreenHeight(800);
		screen = new MScreen(RuntimeEnvironment.getApplication());
		// The root claims the pan, flick and release codes that the child does not. The child
		// claims only the press and click codes, which is why a drag over the child logs each step
		// twice.
		root = new Recorder("root", 26, 27, 24, 25, 28);
		root.setPrefSize(480, 800);
		child = new Recorder("c", 21, 22);
		child.setPrefSize(200, 100);
		child.setPrefX(20);
		child.setPrefY(10);
		root.add(child);
		screen.setRootComponent(root);
		// Layout and real positions must exist before any touch, since the component under the
		// finger is found from them. The child then covers x 20 to 220 and y 10 to 110.
		root.validate();
		root.checkRealPosition(screen.getPosition());
	}

	private void touch(int action, long time, int x, int y) {
		// Every event of a gesture has a downTime of 0 and the given eventTime, so the times
		// passed in are what separates a slow drag from a quick swipe. The event is recycled after
		// use.
		MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
		screen.onTouchEvent(e);
		e.recycle();
	}

	@Test
	public void tapIsPressThenClickOnTheComponentUnderTheFinger() {
		touch(MotionEvent.ACTION_DOWN, 0, 50, 50);
		// Both points are inside the child and the finger barely moves, so the child logs a press
		// and a click. Having handled both, it leaves the root with nothing.
		touch(MotionEvent.ACTION_UP, 50, 51, 50);
		assertEquals(Arrays.asList("c21:0", "c22:0"), log);
	}

	@Test
	public void slowDragIsPanThenReleaseGoingUpToTheParent() {
		touch(MotionEvent.ACTION_DOWN, 0, 50, 50);
		// Horizontal moves of +30 and +20 px are reported with the opposite sign, as -30 and -20.
		// The small vertical drift produces nothing, and the lift 400 ms after the last move comes
		// as a release, not a flick.
		touch(MotionEvent.ACTION_MOVE, 100, 80, 52);
		touch(MotionEvent.ACTION_MOVE, 200, 100, 55);
		touch(MotionEvent.ACTION_UP, 600, 100, 55);
		assertEquals(Arrays.asList("c21:0", "c27:-30", "root27:-30", "c27:-20", "root27:-20", "c28:0", "root28:0"), log);
	}

	@Test
	public void quickVerticalSwipeIsFlickWithItsDistance() {
		// The touch starts at (300, 500). The 100 px upward move gives a pan of +100. The lift 80
		// ms after the press gives a flick whose parameter is the whole signed movement, 380 - 500
		// = -120.
		touch(MotionEvent.ACTION_DOWN, 0, 300, 500);
		touch(MotionEvent.ACTION_MOVE, 40, 302, 400);
		touch(MotionEvent.ACTION_UP, 80, 302, 380);
		// outside the child: the root gets it all
		assertEquals(Arrays.asList("root21:0", "root26:100", "root24:-120"), log);
	}

	@Test
	public void keysGoToTheFocusAndArrowsActOnRelease() {
		screen.setFocus(child);
		assertTrue(child.isOnFocus());
		screen.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		screen.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Only the release of the down arrow reaches the child, as key 13 with key code 20, while
		// the back key acts on its press, as key 12 with code 4.
		assertEquals(Arrays.asList("ckey13:20", "ckey12:4"), log);

		// the focus leaves a removed component
		root.remove(child);
		assertSame(null, screen.getFocus());
		assertTrue(!child.isOnFocus());
	}
}

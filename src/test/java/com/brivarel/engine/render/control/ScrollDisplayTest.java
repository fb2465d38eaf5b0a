/*
 * Renders small pages into a blank screen and drives their slider and section displays with direct
 * gesture calls, checking where the content ends up once the animations settle. Each test goes
 * show, then gestures, then runAnimation or frame, and then reads layout and real positions. The
 * page must be rendered and laid out before the first gesture. A frame must run after a gesture
 * before positions are read, since real positions are only recomputed there. The key helper
 * instead goes through the screen's key handling and reads the focus and element styles.
 */
package com.brivarel.engine.render.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;

import com.brivarel.ShopRun;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.render.WebRender;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.MScreen;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Slider and section displays built from a page, moved by gestures and their frame animations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollDisplayTest {

	private MScreen screen;
	private CWebDocument doc;
	/**
	 * Off-screen 480×800 canvas that every frame paints into, so painting runs on native graphics
	 * without any window.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

	@Before
	public void setUp() {
		// Every test starts from a fresh blank screen, and show then fills its root with the
		// parsed page.
		screen = ShopRun.blankScreen();
	}

	private Component show(String body) throws Exception {
		// The test markup is only the body content, so it is wrapped in the mxml and body tags
		// before parsing; doc is kept so that display can look up elements by id.
		doc = ShopRun.parse("<mxml><body>" + body + "</body></mxml>");
		// The render task is handled on the main looper, so idling the looper is what builds the
		// component tree. The frame after it lays the tree out, so real positions exist before the
		// first gesture.
		WebRender.getInstance().execute(new Task(doc, null, null, doc));
		shadowOf(Looper.getMainLooper()).idle();
		frame();
		return screen.getRootComponent();
	}

	/** What MScreen.onDraw does: lay out when needed, then paint. */
	private void frame() {
		Component root = screen.getRootComponent();
		// validate lays out before checkRealPosition turns layout coordinates into screen
		// positions from the screen's own position. Painting comes last, as in the draw order, so
		// assertions on real positions or visibility need a frame first.
		root.validate();
		root.checkRealPosition(screen.getPosition());
		root.paint(canvas);
	}

	private void runAnimation() {
		// Three seconds of looper time lets a snap or scroll animation run to its end. The frame
		// after it brings real positions up to date with the final layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		frame();
	}

	private Component display(String id) {
		// Returns the component that renders the element with this id; the cast fails if that
		// display is not a Component.
		return (Component) doc.findFirstElement(id).getDisplay();
	}

	/**
	 * Three 300-wide children sit in a 300-wide horizontal slider, so only one shows at a time.
	 * Showing child n puts their common parent at layout x -300 × n.
	 */
	private static final String SLIDES = "<slider id='s' layout='box-x' width='300' height='100'>"
			+ "<div id='c0' width='300' height='100'/><div id='c1' width='300' height='100'/>"
			+ "<div id='c2' width='300' height='100'/></slider>";

	@Test
	public void sliderFlickSnapsToNextChild() throws Exception {
		show(SLIDES);
		CWebSliderDisplay slider = (CWebSliderDisplay) display("s");
		assertSame(display("c0"), slider.getCurChild());

		// finger flicked to the left: the next child comes in
		assertTrue(slider.onGesture(25, -120));
		assertTrue(slider.isRunning());
		runAnimation();
		assertFalse(slider.isRunning());
		assertSame(display("c1"), slider.getCurChild());
		// c1 is index 1, so the row is at -300. Its real left of 0 puts it exactly where the
		// slider starts.
		assertEquals(-300, display("c1").getParent().getLayoutX());
		assertEquals(0, display("c1").getRealPosition().left);

		// a short pan to the right, released: snaps back onto the same child
		slider.onGesture(27, -40);
		slider.onGesture(28, 0);
		runAnimation();
		assertSame(display("c1"), slider.getCurChild());
		assertEquals(-300, display("c1").getParent().getLayoutX());
	}

	@Test
	public void sliderStopsAtLastChild() throws Exception {
		show(SLIDES);
		CWebSliderDisplay slider = (CWebSliderDisplay) display("s");
		// Four flicks for only two further children: the extra two are absorbed, leaving c2
		// current at -600 instead of running past it to -900 or -1200.
		for (int i = 0; i < 4; i++) {
			slider.onGesture(25, -120);
			runAnimation();
		}
		assertSame(display("c2"), slider.getCurChild());
		assertEquals(-600, display("c2").getParent().getLayoutX());
	}

	@Test
	public void sectionScrollStaysWithinItsBounds() throws Exception {
		show("<section id='sec' height='200'><div id='d0' height='150'/><div height='150'/>"
				+ "<div height='150'/><div id='d3' height='150'/></section>");
		Component sec = display("sec");
		// The four 150-high divs share one content parent, 600 high, which moves inside the
		// 200-high section.
		Component content = display("d0").getParent();
		assertEquals(600, content.getLayoutHeight());

		// a pan moves the content by its distance
		sec.onGesture(26, 50);
		frame();
		// A pan parameter of 50 shifts the content up to y -50. It is applied without animation,
		// so one frame is enough to see it.
		assertEquals(-50, content.getLayoutY());

		// a hard flick up stops where the last child ends at the bottom
		sec.onGesture(24, -3000);
		runAnimation();
		// The lowest allowed y is the section height minus the content height, 200 - 600 = -400.
		// There d3 spans 50 to 200 on screen, while d0 lies at -400 to -250, above the section.
		assertEquals(-400, content.getLayoutY());
		assertTrue(display("d3").isRealVisible());
		assertFalse(display("d0").isRealVisible());

		// and a hard flick down stops at the top
		sec.onGesture(24, 3000);
		runAnimation();
		assertEquals(0, content.getLayoutY());
		assertTrue(display("d0").isRealVisible());
	}

	private void key(int code) {
		// Sends the press and release pair a real key produces, then idles so that work the key
		// posted, such as a click's action, has run before the caller asserts.
		screen.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		screen.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downOnAFreshPageFocusesTheFirstLinkAndCenterClicksIt() throws Exception {
		// The hide action sets note's visibility to false, so the style check below shows that the
		// center key really clicked l0.
		show("<action><item id='hide' type='visible' actor='note' param='false'/></action><p id='note'>x</p>"
				+ "<section height='200'><a id='l0' onclick='hide'>one</a><a id='l1' onclick='hide'>two</a></section>");
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertSame(display("l0"), screen.getFocus());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(doc.findFirstElement("note").getStyle().visibility);
	}

	@Test
	public void upOrDownFocusesTheOnlyLinkOfASection() throws Exception {
		show("<section height='200'><a id='l0' onclick='go'>one</a></section>");
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertSame(display("l0"), screen.getFocus());
		// Clearing the focus makes the down key start again from no focus, the same state the up
		// key started from.
		screen.setFocus(null);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertSame(display("l0"), screen.getFocus());
	}
}

/*
 * Builds motion displays from small mxml pages and drives them through their animations. The
 * covered displays are displace, slider, coverflow, ring anim and count. show renders a page on a
 * blank screen and draws one frame. run advances the main looper clock and draws again, so timed
 * animations step forward between checks. showAgain renders an empty page and then the same
 * document again, which rebuilds its displays. doc is shared by the helpers and always names the
 * page last shown. drawn captures only what a display draws itself, while painted captures its
 * whole box, as the dot and fade checks need.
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

import com.brivarel.ShopRun;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.action.ActionParser;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.render.WebRender;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.util.Font;
import com.brivarel.util.ImageUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Displace, coverflow, ring anim and count displays built from a page and run by their
 * animations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionDisplayTest {

	private MScreen screen;
	private CWebDocument doc;

	@Before
	public void setUp() {
		// ImageUtil is set up before any page is shown, since the coverflow pages hold img
		// elements.
		ImageUtil.init(RuntimeEnvironment.getApplication());
		screen = ShopRun.blankScreen();
	}

	private void show(String body) throws Exception {
		show(ShopRun.parse("<mxml><body>" + body + "</body></mxml>"));
	}

	private void show(CWebDocument page) {
		doc = page;
		// Rendering posts to the main looper; the idle runs it, and the frame then lays out and
		// paints the result.
		WebRender.getInstance().execute(new Task(doc, null, null, doc));
		shadowOf(Looper.getMainLooper()).idle();
		frame();
	}

	/** Another page shown, then this one again with new displays, as going back shows it. */
	private void showAgain() throws Exception {
		// Kept before show("") replaces doc; rendering it again gives new displays for the same
		// elements.
		CWebDocument page = doc;
		show("");
		show(page);
	}

	/** A frame of the screen: laid out when needed, then painted. */
	private void frame() {
		screen.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	private void run(int millis) {
		// idleFor advances the looper's clock, so the animations' timed steps run before the frame
		// is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		frame();
	}

	private Component display(String id) {
		return (Component) doc.findFirstElement(id).getDisplay();
	}

	/** What the display alone draws. */
	private static Bitmap drawn(Component c) {
		// Sized by the display's layout, so the display must have been laid out first.
		Bitmap b = Bitmap.createBitmap(c.getLayoutWidth(), c.getLayoutHeight(), Bitmap.Config.ARGB_8888);
		c.onDraw(new Canvas(b));
		return b;
	}

	/** The display's whole box: background, children, border and what it draws over them. */
	private static Bitmap painted(Component c) {
		Bitmap b = Bitmap.createBitmap(c.getLayoutWidth(), c.getLayoutHeight(), Bitmap.Config.ARGB_8888);
		c.paint(new Canvas(b));
		return b;
	}

	@Test
	public void displaceScrollsToChildAndBackReturns() throws Exception {
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			kids.append("<div id='x").append(i).append("' width='300' height='50'/>");
		}
		// Four children, each as wide as the 300-wide displace, sit side by side in box-x.
		show("<action><item id='to3' type='scroll' actor='d' param='x3'/></action><displace id='d' layout='box-x' animated='true' width='300' height='50'>" + kids + "</displace>");
		CWebDisplaceDisplay d = (CWebDisplaceDisplay) display("d");
		Component content = display("x0").getParent();

		assertTrue(ActionParser.getInstance().handle(doc.findFirstElement("d"), "to3"));
		assertTrue(d.isRunning());
		run(3000);
		assertFalse(d.isRunning());
		// Three widths of 300 put x3 in view, so the content sits at -900.
		assertEquals(-900, content.getLayoutX());
		assertSame(display("x3"), d.getCurChild());
		assertEquals(0, display("x3").getRealPosition().left);

		// back scrolls to the registered child, then falls through once it is current
		CWebPageDisplay page = (CWebPageDisplay) screen.getRootComponent();
		// Back on the page is tied to the displace and child x0.
		page.registerBack(doc.findFirstElement("d"), "x0");
		assertTrue(page.handleBack());
		run(3000);
		assertEquals(0, content.getLayoutX());
		assertSame(display("x0"), d.getCurChild());
		// Once x0 is current, back is no longer handled by the displace.
		assertFalse(page.handleBack());
	}

	@Test
	public void coverflowFlickMovesTheCentredImage() throws Exception {
		show("<coverflow id='cf' width='300' height='150'><img src='a.png' width='100' height='100'/>"
				+ "<img src='b.png' width='100' height='100'/><img src='c.png' width='100' height='100'/></coverflow>");
		CWebCoverFlowDisplay cf = (CWebCoverFlowDisplay) display("cf");
		// Of three covers, the middle one, index 1, starts centred.
		assertEquals(1, cf.getCurrentIndex());
		cf.onGesture(27, 20);
		// Gesture 27 then gesture 25 with -300 moves the centre on by one cover, to index 2.
		cf.onGesture(25, -300);
		run(3000);
		assertEquals(2, cf.getCurrentIndex());
	}

	@Test
	public void coverflowShownAgainKeepsItsDotsAndNoFading() throws Exception {
		// alpha='off' turns fading off, and navigation='inset' draws the dots inside the box.
		show("<coverflow id='cf' navigation='inset' alpha='off' width='300' height='150'><img width='100' height='100'/>"
				+ "<img width='100' height='100'/></coverflow>");
		Bitmap before = painted(display("cf"));
		showAgain();
		// a pan there and back turns the covers again, which would fade them were alpha on
		display("cf").onGesture(27, -10);
		display("cf").onGesture(27, 10);
		// The pan back and forth must leave the drawing identical to the one made before
		// showAgain.
		assertTrue(before.sameAs(painted(display("cf"))));
	}

	@Test
	public void sliderShownAgainStaysOnItsChild() throws Exception {
		show("<slider id='s' layout='box-x' width='300' height='100'><div width='200' height='100'/>"
				+ "<div id='c1' width='200' height='100'/><div width='200' height='100'/></slider>");
		// Gesture 25 with -120 settles on the second child.
		display("s").onGesture(25, -120);
		run(3000);
		assertSame(display("c1"), ((CWebSliderDisplay) display("s")).getCurChild());
		showAgain();
		// The rebuilt slider keeps the child it was on, not its first one.
		assertSame(display("c1"), ((CWebSliderDisplay) display("s")).getCurChild());
	}

	@Test
	public void emptyFirstChildLeavesSliderAndDisplaceWorking() throws Exception {
		show("<action><item id='to2' type='scroll' actor='d' param='d2'/></action>"
				+ "<slider layout='box-x' width='300' height='100'><div/><div width='300' height='100'/></slider>"
				+ "<displace id='d' layout='box-x' width='300' height='100'><div/><div width='300' height='100'/><div id='d2' width='300' height='100'/></displace>");
		assertTrue(ActionParser.getInstance().handle(doc.findFirstElement("d"), "to2"));
		run(100);
		// The empty first div takes no width, so d2 starts at 300 and the content moves to -300.
		assertEquals(-300, display("d2").getParent().getLayoutX());
	}

	@Test
	public void verticalSliderPagesByItsHeightWithDotsBeside() throws Exception {
		// Without a box-x layout the slider pages vertically, by its height of 100.
		show("<action><item id='next' type='scroll' actor='s' param='next'/></action><slider id='s' navigation='inset' width='200' height='100'>"
				+ "<div width='200' height='100'/><div id='c1' width='200' height='100'/><div width='200' height='100'/></slider>");
		assertTrue(ActionParser.getInstance().handle(doc.findFirstElement("s"), "next"));
		run(3000);
		CWebSliderDisplay s = (CWebSliderDisplay) display("s");
		assertSame(display("c1"), s.getCurChild());
		// the current dot, second of three, in the bar along the right edge
		assertEquals(0xffff7f00, painted(s).getPixel(200 - 15 + 2, 50));
	}

	@Test
	public void ringAnimTurnsAndFailedRingRunsItsClick() throws Exception {
		show("<action><item id='hide' type='visible' actor='note' param='false'/></action><p id='note'>x</p>"
				+ "<ringanim id='r' width='480' height='60'/><ringanim id='f' type='failed' onclick='hide' width='480' height='60'/>");
		CWebRingAnimDisplay ring = (CWebRingAnimDisplay) display("r");
		// The ring animates as soon as it is shown, without any action.
		assertTrue(ring.isRunning());
		Bitmap before = drawn(ring);
		run(100);
		assertFalse("the ring turned", before.sameAs(drawn(ring)));

		Component failed = display("f");
		// The failed ring draws differently from the turning one.
		assertFalse(before.sameAs(drawn(failed)));
		// Gesture 22 on the failed ring runs its onclick item, which hides note.
		assertTrue(failed.onGesture(22, 0));
		assertFalse(doc.findFirstElement("note").getStyle().visibility);
	}

	@Test
	public void countRollsUpToItsValue() throws Exception {
		// c rolls to 120 over 1000 ms in steps of 100 ms. z shows 000 from the start and serves as
		// the picture of a count at zero.
		show("<count id='c' type='horizontal-simple' totaltime='1000' period='100'>120</count>"
				+ "<count id='z' type='horizontal-simple'>000</count>");
		CWebCountDisplay c = (CWebCountDisplay) display("c");
		assertTrue(c.isRunning());
		assertTrue("starts at zero", drawn(c).sameAs(drawn(display("z"))));
		// Halfway, at 500 ms, c is still running; after 1500 ms in all it has stopped.
		run(500);
		assertTrue(c.isRunning());
		run(1000);
		assertFalse(c.isRunning());

		// the value's digits where the dial draws them
		Bitmap want = Bitmap.createBitmap(c.getLayoutWidth(), c.getLayoutHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(want);
		Font font = new Font();
		font.set(doc.findFirstElement("c").getStyle());
		font.bind(c.getPaint());
		// The expected image draws each digit at the x reached by the widths of the digits before
		// it, on the font's baseline, using the count's own paint.
		float x = 0;
		for (char ch : "120".toCharArray()) {
			canvas.drawText(String.valueOf(ch), x, font.getBaseLineOffset(), c.getPaint());
			x += font.stringWidth(String.valueOf(ch));
		}
		assertTrue(drawn(c).sameAs(want));
	}
}

/*
 * Parses small mxml pages and renders them with WebRender, then checks the display tree and the
 * boxes each layout computes on a blank 480-wide screen. The draw helper runs the render task and
 * idles the main looper, then validates the root and fixes real positions. Only after that can
 * layout and screen positions be read. The owner passed to a render task is called back once, and
 * the first test records that answer in ops. Other tests cover hidden elements, an ajax fragment
 * replacing a div's children, text wrapping in the nature layout, a very narrow inline text, and a
 * screen that has no root.
 */
package com.brivarel.engine.render;

import static com.brivarel.ShopRun.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.brivarel.ShopRun;
import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.control.CWebPageDisplay;
import com.brivarel.engine.render.control.CWebTextDisplay;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.MScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A parsed page drawn by WebRender: the display tree, the layouts CWebDivDisplay picks at the
 * sizes Style gives, and the answer to the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderLayoutTest {

	/**
	 * Each div exercises one layout: box-x, grid, flow and absolute. A percentage width and a
	 * padded text are added.
	 */
	static final String PAGE = "<mxml><body>"
			+ "<div id='row' layout='box-x'><div id='a' width='100' height='40'/><div id='b' width='60' height='50' margin-left='5'/></div>"
			+ "<div id='grid' layout='grid'><div id='g1' height='30'/><div id='g2' height='30'/><div id='g3' height='20'/></div>"
			+ "<div id='flow' layout='flow'><div id='f1' width='200' height='20'/><div id='f2' width='200' height='20'/><div id='f3' width='200' height='25'/></div>"
			+ "<div id='abs' layout='absolute' height='100'><div id='p' left='30' top='40' width='50' height='10'/></div>"
			+ "<div id='half' width='%50' height='10' padding='4' border-style='solid' border-width='2'/>"
			+ "<p id='pad' padding='5'>Styled by entry</p>"
			+ "</body></mxml>";

	/**
	 * Holds each callback of the render owner, packed as initiator * 100 + op.
	 */
	private final List<Integer> ops = new ArrayList<Integer>();
	private MScreen screen;

	@Before
	public void setUp() {
		screen = ShopRun.blankScreen();
	}

	/**
	 * The render pass of a page, run on the main looper; the root is then laid out.
	 */
	static Component draw(CWebDocument doc, MScreen screen, IEventHandler owner) {
		// The render task posts its work to the main looper, so nothing exists until the idle.
		// validate lays out the tree, and checkRealPosition fills in the screen positions that
		// getRealPosition reads.
		WebRender.getInstance().execute(new Task(doc, null, null, doc, owner));
		shadowOf(Looper.getMainLooper()).idle();
		Component root = screen.getRootComponent();
		root.validate();
		root.checkRealPosition(screen.getPosition());
		return root;
	}

	static Component display(CWebDocument doc, String id) {
		return (Component) doc.findFirstElement(id).getDisplay();
	}

	private static void assertBox(Component c, int x, int y, int w, int h) {
		assertEquals("x", x, c.getLayoutX());
		assertEquals("y", y, c.getLayoutY());
		assertEquals("width", w, c.getLayoutWidth());
		assertEquals("height", h, c.getLayoutHeight());
	}

	@Test
	public void pageIsBuiltAndLaidOutByItsLayouts() throws Exception {
		CWebDocument doc = parse(PAGE);
		Component root = draw(doc, screen, (initiator, task, op) -> ops.add(initiator * 100 + op));

		assertTrue(root instanceof CWebPageDisplay);
		assertSame(root, doc.getDisplay());
		// A single answer, 320, comes from initiator 3 and op 20.
		assertEquals("answered with render op 20", List.of(320), ops);
		// body is a div filling the page
		assertSame(root, display(doc, "row").getParent().getParent());

		// box-y page: the divs stacked at full width
		assertBox(display(doc, "row"), 0, 0, 480, 50);
		assertBox(display(doc, "a"), 0, 0, 100, 40);
		// b starts at a's width of 100 plus its own margin-left of 5, which gives 105.
		assertBox(display(doc, "b"), 105, 0, 60, 50);
		// grid: two columns while the screen view is narrower than 200; rows as tall as their tallest
		assertBox(display(doc, "grid"), 0, 50, 480, 50);
		assertBox(display(doc, "g2"), 240, 0, 240, 30);
		assertBox(display(doc, "g3"), 0, 30, 240, 20);
		// flow: a third 200 wide no longer fits 480
		assertBox(display(doc, "flow"), 0, 100, 480, 45);
		assertBox(display(doc, "f2"), 200, 0, 200, 20);
		assertBox(display(doc, "f3"), 0, 20, 200, 25);
		// absolute: left/top of the style, own height
		assertBox(display(doc, "abs"), 0, 145, 480, 100);
		assertBox(display(doc, "p"), 30, 40, 50, 10);
		// a percentage of the parent's content width is the content's; border and padding around it
		assertBox(display(doc, "half"), 0, 245, 240 + 4 + 8, 10 + 4 + 8);
		assertEquals(240, display(doc, "half").getContentWidth());
		// a text's own width is its content's, padded
		Component pad = display(doc, "pad");
		assertTrue("padded text not clipped", pad.getContentWidth() >= pad.getPaint().measureText("Styled by entry"));
		// The real position of p adds abs's place on screen to its style offsets: left 0 + 30 and
		// top 145 + 40.
		assertEquals(30 + 0, display(doc, "p").getRealPosition().left);
		assertEquals(145 + 40, display(doc, "p").getRealPosition().top);
	}

	@Test
	public void hiddenElementTakesNoRoom() throws Exception {
		CWebDocument doc = parse("<mxml><body><div id='x' height='30' visibility='hidden'/><div id='y' height='20'/></body></mxml>");
		draw(doc, screen, null);
		// y lays out at 0 because the hidden x above it takes no height.
		assertEquals(0, display(doc, "y").getLayoutY());
		assertTrue(display(doc, "y").isRealVisible());
		assertTrue(!display(doc, "x").isRealVisible());
	}

	/**
	 * An ajax fragment (op 9 with the new elements) replaces a div's child displays.
	 */
	@Test
	public void fragmentReplacesDivChildren() throws Exception {
		CWebDocument doc = parse("<mxml><body><div id='d'><div id='old' height='30'/></div></body></mxml>");
		draw(doc, screen, null);
		CWebElement div = doc.findFirstElement("d");
		Component oldChild = display(doc, "old");
		CWebElement fresh = parse("<mxml><body><div id='n' height='15'/></body></mxml>").findFirstElement("n");
		// The element tree is changed first. The task below then brings the displays into line
		// with it.
		div.getChildren().clear();
		div.add(fresh);
		java.util.Vector<CWebElement> added = new java.util.Vector<CWebElement>();
		added.add(fresh);
		// The Vector lists the elements that are new. This task has no owner, so no answer comes
		// back.
		WebRender.getInstance().execute(new Task(div, added, null, div));
		shadowOf(Looper.getMainLooper()).idle();

		Component d = (Component) div.getDisplay();
		assertEquals(1, d.countComponents());
		assertSame(fresh.getDisplay(), d.getComponent(0));
		// The old child's display is detached from the div, not merely hidden.
		assertNull(oldChild.getParent());
		screen.getRootComponent().validate();
		// After layout the div is only as tall as the new child.
		assertEquals(15, d.getLayoutHeight());
	}

	/**
	 * nature: a long text flows on after an inline box and wraps into blocks.
	 */
	@Test
	public void natureLayoutWrapsTextAfterInlineBox() throws Exception {
		// Forty repeats of "word " make 200 characters, far more than one 200-wide line holds.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			s.append("word ");
		}
		CWebDocument doc = parse("<mxml><body><div id='n' layout='nature' width='200'>"
				+ "<div id='box' width='150' height='10'/><p id='t'>" + s + "</p></div></body></mxml>");
		draw(doc, screen, null);
		CWebTextDisplay t = (CWebTextDisplay) display(doc, "t");
		// The text block starts again at x 0 with the div's full width, below the 150-wide box.
		assertEquals(0, t.getLayoutX());
		assertEquals(200, t.getLayoutWidth());
		assertTrue("wrapped into several lines", t.getLayoutHeight() > 3 * 10);
		// The div grows to hold the text's last line.
		assertTrue(display(doc, "n").getLayoutHeight() >= t.getLayoutY() + t.getLayoutHeight());
	}

	/** An inline text narrower than two characters draws its first line ellipsised. */
	@Test
	public void narrowInlineTextIsDrawn() throws Exception {
		// A width of 5 is narrower than two characters. The test passes if painting does not
		// throw.
		Component root = draw(parse("<mxml><body><p display='inline' width='5'>abc</p></body></mxml>"), screen, null);
		root.paint(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void pageBecomesRootOfAScreenWithoutOne() throws Exception {
		// With no root set, the render makes the page display the root.
		screen.setRootComponent(null);
		assertTrue(draw(parse("<mxml><body/></mxml>"), screen, null) instanceof CWebPageDisplay);
	}
}

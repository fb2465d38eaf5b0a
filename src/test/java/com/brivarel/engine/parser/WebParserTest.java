/*
 * Feeds XML straight into the WebParser thread as Task streams and checks the element tree, styles
 * and follow-up tasks it produces, answering the parser the way IO and the page would. Every event
 * reaches Owner.handleTask with initiator 2. Op 2 tasks go back onto the parser queue, and all
 * other events are queued for next, which waits up to ten seconds and insists on a given op. parse
 * sends a page with its URL and method, waits for op 7 and returns the document. download
 * completes a request task with bytes and returns it to the parser, and render runs a UI task on
 * the main looper. RMSManager is started before each test and the parser is shut down after it.
 */
package com.brivarel.engine.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.brivarel.ShopRun;
import com.brivarel.application.favorites.FavoritesManager;
import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.ActionDOM;
import com.brivarel.engine.parser.attribute.dom.CheckboxDOM;
import com.brivarel.engine.parser.attribute.dom.TextDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.Tag2Handler;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.parser.node.*;
import com.brivarel.engine.render.WebRender;
import com.brivarel.engine.render.core.Component;
import com.brivarel.util.RMSManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The parser thread with a stand-in page: documents, style, image downloads, ajax, lazyload and
 * feeds, answered with the page's ops. Op 2 is re-queued as the page does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebParserTest {
    /**
     * Relative src and href values resolve against this page's directory, as pic.png does in the
     * image test.
     */
    private static final String URL = "http://mwp.shop-domain.example/p/index.xml";

    static class Owner implements IEventHandler {
        /**
         * Each entry holds the task and its op, in the order the parser reported them.
         */
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

        public void handleTask(int initiator, Task task, int op) {
            assertEquals(2, initiator);
            if (op == 2) {
                // Putting op 2 back on the queue lets the parser carry on with a task it handed
                // out, as the page would.
                WebParser.getInstance().addTask(task);
            } else {
                events.add(new Object[]{task, op});
            }
        }

        /** The next event, which must have this op. */
        Task next(int op) throws InterruptedException {
            // Events are taken strictly in arrival order, so a test must also consume ops it does
            // not care about, as the image test does with ops 0 and 8.
            Object[] e = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no op " + op, e);
            assertEquals(op, e[1]);
            return (Task) e[0];
        }
    }

    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty event
     * queue.
     */
    private final Owner owner = new Owner();

    @Before
    public void setUp() {
        RMSManager.init();
    }

    @After
    public void tearDown() {
        WebParser.exit();
    }

    private static ByteArrayInputStream in(String s) throws Exception {
        return new ByteArrayInputStream(s.getBytes("UTF-8"));
    }

    private CWebDocument parse(String xml) throws Exception {
        // The String[] parameter carries the page URL and method; parse checks that the document
        // takes its URL from it and its owner from the task.
        WebParser.getInstance().addTask(new Task(null, in(xml), "text/xml", new String[]{URL, "GET"}, owner));
        Task t = owner.next(7);
        assertTrue(t.isComplete());
        CWebDocument doc = (CWebDocument) t.getData();
        assertEquals(URL, doc.getUrl());
        assertSame(owner, doc.getOwner());
        return doc;
    }

    /** Answers a download as IO does: the body as a stream, the task complete, back to the parser. */
    private static void download(Task t, byte[] body) {
        t.setData(new ByteArrayInputStream(body));
        // complete() comes before addTask, so the parser meets a finished download.
        t.complete();
        WebParser.getInstance().addTask(t);
    }

    /** A UI task as the page hands it to WebRender, run on the main looper. */
    private static void render(Task t) {
        WebRender.getInstance().execute(t);
        // Idling the main looper runs everything execute posted, so the screen is updated when
        // render returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(CWebElement e, Map<String, Class<?>> types) {
        // Keeps one class per tag name, the last one met in depth-first order.
        types.put(e.getTagName(), e.getClass());
        for (CWebElement c : e.getChildren()) {
            collect(c, types);
        }
    }

    @Test
    public void everyRegisteredTagBecomesItsElement() throws Exception {
        // The fragment is stored before parsing, because the favorites element with category news
        // brings it into the document, where saved ends up two levels below fav.
        FavoritesManager.getInstance().add("f1", "news", "<p id=\"saved\">saved</p>");
        CWebDocument doc = parse("<mxml><style id=\"s\" color=\"#ff00ff00\"/>"
                + "<action><item id=\"go\" type=\"get\" href=\"next.xml\"/></action><body>"
                + "<section id=\"sec\"><div id=\"d1\"><p id=\"p1\">Hi <a id=\"a1\" onclick=\"go\">link</a></p>"
                + "<br/><blank/><hr/><button id=\"b1\" value=\"OK\"/><img id=\"i1\" src=\"x.png\"/>"
                + "<form id=\"f1\"><input id=\"in1\" name=\"n\" type=\"text\" value=\"v\"/>"
                + "<select id=\"s1\" name=\"s\"><option value=\"1\">One</option>"
                + "<option value=\"2\" selected=\"selected\">Two</option></select></form>"
                + "<favorites id=\"fav\" category=\"news\"/><menu id=\"m1\"><command id=\"c1\">Go</command></menu>"
                + "<count id=\"cnt\">120</count><ringanim id=\"ra\"/></div>"
                + "<slider id=\"sl\"><div id=\"sa\"/></slider><displace id=\"dp\"><div id=\"da\"/></displace>"
                + "<coverflow id=\"cf\"><img id=\"ci\" src=\"c.png\"/></coverflow>"
                + "<lazyload id=\"ll\" maxsize=\"5\"><div id=\"la\"/></lazyload></section></body></mxml>");

        Map<String, Class<?>> types = new HashMap<String, Class<?>>();
        collect(doc, types);
        Object[][] expected = {{"mxml", CWebDocument.class}, {"body", CWebBody.class},
                {"section", CWebSection.class}, {"div", CWebDiv.class}, {"slider", CWebSlider.class},
                {"displace", CWebDisplace.class}, {"action", CWebAction.class}, {"item", CWebActionItem.class},
                {"menu", CWebMenu.class}, {"command", CWebCommand.class}, {"a", CWebText.class},
                {"p", CWebText.class}, {"br", CWebBlank.class}, {"blank", CWebBlank.class},
                {"button", CWebButton.class}, {"img", CWebImage.class}, {"form", CWebForm.class},
                {"input", CWebInput.class}, {"favorites", CWebFavorites.class}, {"select", CWebSelect.class},
                {"option", CWebOption.class}, {"hr", CWebHr.class}, {"count", CWebCount.class},
                {"ringanim", CWebRingAnim.class}, {"coverflow", CWebCoverFlow.class},
                {"lazyload", CWebLazyLoad.class}};
        for (Object[] e : expected) {
            assertEquals((String) e[0], e[1], types.get(e[0]));
        }

        // The upper-case D1 still finds d1, so ids are matched without regard to case.
        CWebElement d1 = doc.findFirstElement("D1");
        assertSame(doc.findFirstElement("sec"), d1.getParent());
        assertSame(d1, doc.findFirstElement("p1").getParent());
        assertSame(doc.findFirstElement("p1"), doc.findFirstElement("a1").getParent());
        // p1's content is only its own text before the a child, with the trailing space dropped.
        assertEquals("Hi", ((CWebText) doc.findFirstElement("p1")).getContent());
        assertEquals("next.xml", ((ActionDOM) doc.findFirstElement("go").getDOM()).href);
        CWebSelect select = (CWebSelect) doc.findFirstElement("s1");
        assertEquals(2, select.countOptions());
        assertEquals("Two", select.getSelectOption());
        // The form joins its fields as name=value pairs with &: the text input gives n=v and the
        // select's chosen option gives s=2.
        assertEquals("n=v&s=2", doc.findFirstElement("f1").getContent(null, "value"));
        assertSame(doc.findFirstElement("fav"), doc.findFirstElement("saved").getParent().getParent());
        assertEquals("120", ((CWebCount) doc.findFirstElement("cnt")).getContent());
        assertSame(doc.findFirstElement("cf"), doc.findFirstElement("ci").getParent());
    }

    @Test
    public void styleEntryAndParentColourReachTheChild() throws Exception {
        CWebDocument doc = parse("<mxml><style id=\"big\" font-size=\"40\" color=\"#ff00ff00\"/>"
                + "<body color=\"#0000ff\"><div><p id=\"t\" class=\"big\">x</p><p id=\"u\">y</p>"
                + "<p id=\"v\" class=\"big\" color=\"#ffff0000\" list-style-type=\"disc\" list-style-image=\"d.png\">z</p>"
                + "</div></body></mxml>");
        // t takes the big entry's colour and size 40. u has no class, so it gets the body's
        // #0000ff as 0xff0000ff and a font size of 18. v's own colour beats the class colour while
        // the size still comes from big.
        assertEquals(0xff00ff00, doc.findFirstElement("t").getStyle().color);
        assertEquals(40, doc.findFirstElement("t").getStyle().font_size);
        assertEquals(0xff0000ff, doc.findFirstElement("u").getStyle().color);
        assertEquals(18, doc.findFirstElement("u").getStyle().font_size);
        assertEquals(0xffff0000, doc.findFirstElement("v").getStyle().color);
        assertEquals(40, doc.findFirstElement("v").getStyle().font_size);
        assertEquals(8141, doc.findFirstElement("v").getStyle().list_style_type);
        assertEquals("d.png", doc.findFirstElement("v").getStyle().list_style_image);
    }

    @Test
    public void checkboxAndTextDomsReadTheirOwnSlots() throws Exception {
        KXmlParser p = new KXmlParser();
        // One parser positioned on the input's start tag is read by both DOMs. Each takes the
        // attributes it handles, and TextDOM also fills the id.
        p.setInput(new java.io.StringReader("<input id=\"x\" name=\"n\" checked=\"checked\" maxlength=\"5\"/>"));
        // next moves from the document start onto the input's start tag.
        p.next();
        CheckboxDOM box = new CheckboxDOM();
        box.parse(p);
        assertTrue(box.checked);
        assertEquals("n", box.name);
        TextDOM text = new TextDOM();
        text.parse(p);
        assertEquals(5, text.maxLength);
        assertEquals("x", text.id);
    }

    @Test
    public void imageDownloadLandsInIconCacheAndComesBackAsOp9() throws Exception {
        CWebDocument doc = parse("<mxml><body><img id=\"i\" src=\"pic.png\"/></body></mxml>");
        // A task whose element and data are the document starts image loading. The parser asks for
        // pic.png, resolved against URL, as op 3, then reports ops 0 and 8, which are consumed in
        // that order.
        WebParser.getInstance().addTask(new Task(doc, null, null, doc, owner));
        Task request = owner.next(3);
        assertEquals("http://mwp.shop-domain.example/p/pic.png", request.getData());
        assertSame(doc.findFirstElement("i"), request.getElement());
        assertSame(doc, owner.next(0).getElement());
        owner.next(8);

        // A real 4x3 PNG is encoded so the parser decodes a bitmap of known width.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        download(request, png.toByteArray());

        Task done = owner.next(9);
        IconCacheObject obj = (IconCacheObject) done.getData();
        assertEquals(4, obj.getImage().getWidth());
        assertSame(obj, ((CWebImage) doc.findFirstElement("i")).getImage());
        // IconCache returns the very object the image holds for the same URL, so the download was
        // stored there.
        assertSame(obj, IconCache.getInstance().load(new Task(null, "http://mwp.shop-domain.example/p/pic.png", null)));
    }

    @Test
    public void ajaxFragmentReplacesTheDivsChildren() throws Exception {
        CWebDocument doc = parse("<mxml><body><div id=\"box\" color=\"#ff112233\"><p id=\"old\">old</p></div></body></mxml>");
        CWebDiv box = (CWebDiv) doc.findFirstElement("box");
        // The fragment is requested as op 3, with the div as the task's element.
        box.handleAction("frag.xml", "GET", 3);
        Task request = owner.next(3);
        assertSame(box, request.getElement());
        download(request, "<mxml><body><p id=\"n1\">one</p><p id=\"n2\">two</p></body></mxml>".getBytes("UTF-8"));

        Task done = owner.next(9);
        assertSame(box, done.getElement());
        // Op 9 carries the two new children, which replace old under box, and n1 inherits the
        // div's colour 0xff112233.
        assertEquals(2, ((Vector<?>) done.getData()).size());
        assertEquals(2, box.getChildren().size());
        assertNull(doc.findFirstElement("old"));
        assertSame(box, doc.findFirstElement("n2").getParent());
        assertEquals(0xff112233, doc.findFirstElement("n1").getStyle().color);
    }

    @Test
    public void lazyloadTrimsPastMaxSize() throws Exception {
        CWebDocument doc = parse("<mxml><body><lazyload id=\"ll\" maxsize=\"2\">"
                + "<div id=\"a\"/><div id=\"more\"/></lazyload></body></mxml>");
        // The document is rendered on a blank screen, and render replies with op 20 before the
        // next page is fetched.
        ShopRun.blankScreen();
        render(new Task(doc, null, null, doc));
        owner.next(20);
        Component a = (Component) doc.findFirstElement("a").getDisplay();
        CWebLazyLoad lazy = (CWebLazyLoad) doc.findFirstElement("ll");
        ((CWebDiv) doc.findFirstElement("more")).handleAction("page2.xml", "GET", 3);
        download(owner.next(3), "<mxml><body><div id=\"b\"/><div id=\"c\"/><div id=\"more2\"/></body></mxml>"
                .getBytes("UTF-8"));

        Task appended = owner.next(9);
        assertSame(lazy, appended.getElement());
        // a and more plus b, c and more2 make 5 children, more than the maxsize of 2. Rendering
        // that append yields a second op 9 asking for the delete.
        assertEquals(5, lazy.getChildren().size());
        render(appended);
        Task delete = owner.next(9);
        assertEquals(CWebLazyLoad.EVENT_DELETE, delete.getData());
        render(delete);
        List<String> ids = new ArrayList<String>();
        for (CWebElement e : lazy.getChildren()) {
            ids.add(e.getID());
        }
        // After the delete is rendered, only the last two children are left, so a and more are
        // gone from both the tree and the screen.
        assertEquals(java.util.Arrays.asList("c", "more2"), ids);
        assertNull(doc.findFirstElement("more"));
        assertNull("the trimmed display left the screen", a.getParent());
    }

    @Test
    public void feedGoesThroughItsTag2HandlerTable() throws Exception {
        final List<String> seen = new ArrayList<String>();
        Hashtable<String, Tag2Handler> tags = new Hashtable<String, Tag2Handler>();
        // handleStart starts a builder with the title and a colon, handleText appends text and
        // handleEnd records the result; the b tag is not in the table and adds nothing, so the
        // first entry gives a:x.
        tags.put("entry", new Tag2Handler() {
            public Object handleStart(KXmlParser parser, Object param) {
                return new StringBuilder(parser.getAttributeValue(null, "title")).append(':');
            }

            public void handleText(Object param, String txt) {
                ((StringBuilder) param).append(txt);
            }

            public void handleEnd(Object param, Object parent) {
                seen.add(param.toString());
            }
        });
        WebParser.getInstance().addTask(new Task(null,
                in("<mxml><entry title=\"a\">x<b/></entry><entry title=\"b\">y</entry></mxml>"), "text/xml", tags, owner));
        // The op 7 result reads as the first entry's text, and both entries went through handleEnd
        // in document order.
        assertEquals("a:x", owner.next(7).getData().toString());
        assertEquals(java.util.Arrays.asList("a:x", "b:y"), seen);
    }

    @Test
    public void brokenPageIsReportedAsOp16AndACutPageKeepsWhatWasRead() throws Exception {
        // A page without an mxml root fails and is reported as op 16.
        WebParser.getInstance().addTask(new Task(null, in("<body><p>no root</p></body>"), "text/xml",
                new String[]{URL, "GET"}, owner));
        assertTrue(owner.next(16).isFailed());
        // A page cut off inside an attribute still completes as op 7, and the paragraph read
        // before the cut stays in the document.
        CWebDocument cut = parse("<mxml><body><p id=\"part\">Half</p><p id=\"c");
        assertTrue(cut.getChildren().contains(cut.findFirstElement("part").getParent()));
    }
}

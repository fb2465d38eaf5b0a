package com.brivarel.engine.parser.action;

import static com.brivarel.ShopRun.SHOP;
import static com.brivarel.ShopRun.open;
import static com.brivarel.ShopRun.shown;
import static com.brivarel.ShopRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brivarel.ShopTest;
import com.brivarel.application.favorites.FavoritesManager;
import com.brivarel.application.page.Page;
import com.brivarel.application.page.PageManager;
import com.brivarel.application.page.history.History;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.control.CWebView;
import com.brivarel.entry.Main;
import com.brivarel.stubs.ShopServer;
import com.brivarel.util.File;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Actions, navigation, forms and favorites on pages from the stand-in shop, run through
 * ActionParser as a click runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest extends ShopTest {
    private static final String ACT = SHOP + "act-page";

    /**
     * Returns ActionParser's answer for the item id. Tests read false as "the action did not go
     * ahead", as with the bad mail address below.
     */
    private static boolean act(CWebDocument doc, String id) {
        return ActionParser.getInstance().handle(doc.findFirstElement("note"), id);
    }

    private static AlertDialog alert(String message) {
        // String.valueOf turns a missing message into the text "null", so the comparison never
        // throws while no dialog has appeared yet.
        waitFor("alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void linkLoadsNextPageBackReturnsAndHistoryKeepsItsLimit() throws Exception {
        CWebDocument act = open(ACT);
        // Taken before the link is followed, so that going back can be checked by identity rather
        // than by content.
        Page first = PageManager.getInstance().getCurrent();
        assertTrue(act(act, "go-page2"));
        CWebDocument page2 = shown(SHOP + "Shop-page2");
        assertEquals("New arrivals", page2.findFirstElement("title").getContent(null, "text"));

        assertTrue(new BackActionHandler().execute(page2, ActionParser.BACK, null, null));
        waitFor("back", () -> PageManager.getInstance().getCurrent() == first);
        // Back returns the same document object the page had before, not a newly parsed one.
        assertSame(act, first.getDocument());

        // limit 6: the 7th and 8th pushes reset the two oldest pages, which keep their place
        History.exit();
        // The pops below expect exactly these eight pages and then null, so the history filled by
        // the steps above has to be gone first.
        History h = History.getInstance();
        Page[] pages = new Page[8];
        for (int i = 0; i < 8; i++) {
            pages[i] = new Page();
            pages[i].init(new CWebDocument(new DOM()), null);
            // Every push answers 0, including the seventh and eighth, which go past the limit of
            // 6.
            assertEquals(0, h.push(pages[i]));
        }
        for (int i = 7; i >= 0; i--) {
            Page p = h.pop();
            assertSame(pages[i], p);
            // Pages are popped newest first, from index 7 down to 0. Indices 0 and 1 still come
            // back in their place but with a null document; 2 to 7 keep theirs.
            assertEquals(i >= 2, p.getDocument() != null);
        }
        assertNull(h.pop());
    }

    @Test
    public void backWithEmptyHistoryAsksToExit() {
        // Op 6 fired at the home page, with no page behind it, brings up the exit prompt.
        home.fireTask(new Task(), 6);
        AlertDialog d = alert("确定要退出吗？");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking the positive button of that prompt finishes the activity.
        waitFor("finish", () -> app.get().isFinishing());
    }

    @Test
    public void formPostsSubstitutedValuesAndBadMailStopsWithAlert() throws Exception {
        CWebDocument act = open(ACT);
        assertTrue(act(act, "send"));
        CWebDocument echo = shown(SHOP + "form-echo?");
        assertEquals("POST", echo.findFirstElement("method").getContent(null, "text"));
        // The echo page shows the posted body, with the page's values filled into the form's
        // fields.
        assertEquals("mail=tea@shop.cn&city=sh", echo.findFirstElement("body").getContent(null, "text"));

        // The same op 6, fired from the echo page, takes the app back to act, which the wait
        // checks.
        echo.fireTask(new Task(), 6);
        waitFor("back", () -> PageManager.getInstance().getCurrent().getDocument() == act);
        CWebInput mail = (CWebInput) act.findFirstElement("mail");
        // A value without "@" fails the mail check.
        mail.setValue("tea.shop.cn", null, null);
        // The count taken here shows that the refused send made no request.
        int requests = ShopServer.LOG.size();
        assertFalse(act(act, "send"));
        alert("EMail 请输入EMail");
        assertSame(act, PageManager.getInstance().getCurrent().getDocument());
        assertEquals(requests, ShopServer.LOG.size());
    }

    @Test
    public void everyActionTypeHasItsEffect() throws Exception {
        Main main = app.get();
        CWebDocument act = open(ACT);
        Page page = PageManager.getInstance().getCurrent();

        assertTrue(act(act, "a-message"));
        alert("Tea arrives Friday");
        assertTrue(act(act, "a-popup"));
        alert("hi");
        assertTrue(act(act, "a-exit"));
        alert("确定要退出吗？");
        assertTrue(act(act, "a-confirm"));
        alert("Leave the shop?");

        assertTrue(act(act, "a-setting"));
        waitFor("settings", () -> "设置".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        assertTrue(act(act, "a-sms"));
        // getNextStartedActivity hands out started intents in order, so each read takes the intent
        // of the action just run.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        assertTrue(act(act, "a-dial"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        CWebElement note = act.findFirstElement("note");
        assertTrue(act(act, "a-visible"));
        assertFalse(note.getStyle().visibility);

        // Only checked for being handled; no position is asserted.
        assertTrue(act(act, "a-scroll"));

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(act(act, "a-download"));
        waitFor("download", () -> shadowOf(nm).size() > 0);

        // refresh loads the page again into a new document
        int requests = ShopServer.LOG.size();
        assertTrue(act(act, "a-refresh"));
        waitFor("reload", () -> page.getDocument() != act && page.isShow()
                && !PageManager.getInstance().isShowPageLoadDlg());
        assertTrue(ShopServer.LOG.subList(requests, ShopServer.LOG.size()).contains("GET " + ACT + " 200"));
        // Refresh keeps the same Page as current and only puts a new document in it, so the rest
        // of the test must use doc, not act.
        assertSame(page, PageManager.getInstance().getCurrent());
        CWebDocument doc = (CWebDocument) page.getDocument();

        // cancel right after a link: the new page stops and the link's page comes back
        assertTrue(act(doc, "go-page2"));
        assertTrue(act(doc, "a-cancel"));
        waitFor("cancel", () -> PageManager.getInstance().getCurrent() == page
                && !PageManager.getInstance().isShowPageLoadDlg());

        assertTrue(act(doc, "a-browse"));
        // a-browse makes a CWebView the activity's content view; a-back then leaves it for some
        // other page.
        waitFor("web view", () -> shadowOf(main).getContentView() instanceof CWebView);
        assertTrue(act(doc, "a-back"));
        waitFor("back", () -> PageManager.getInstance().getCurrent() != page);
    }

    @Test
    public void favoritesAddedByActionsSurviveARestart() {
        CWebDocument act = open(ACT);
        assertTrue(act(act, "fav-add"));
        assertTrue(act(act, "fav-add2"));
        // Of the items written by the two adds, the remove leaves "Green tea" and drops "Oolong",
        // as the reads after the restart show.
        assertTrue(act(act, "fav-remove"));
        alert("恭喜：操作成功！");
        exit();
        // A new activity after exit(), so the favorites below can only come from storage.
        app = Robolectric.buildActivity(Main.class).setup();
        shown(Main.getHomeUrl());

        // Favorites are read back under the key "tea" as a stream and decoded to text before the
        // contains checks.
        InputStream in = FavoritesManager.getInstance().get("tea");
        assertNotNull(in);
        String stored = new String(File.readFile(in));
        assertTrue(stored, stored.contains("Green tea"));
        assertFalse(stored, stored.contains("Oolong"));
        CWebDocument again = open(ACT);
        assertFalse(again.findFirstElement("favs").getChildren().isEmpty());
    }
}

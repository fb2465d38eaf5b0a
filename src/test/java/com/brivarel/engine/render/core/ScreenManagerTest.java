/*
 * Runs ScreenManager's UI messages and key handling against the home page document home and the
 * activity controller app that ShopTest provides. Each test asserts on the dialogs, popup windows,
 * content views and started activities that result. Messages and clicks are handled through the
 * main looper, so nearly every step is followed by idle before its effect is read, and the helpers
 * wrap that pattern. A test that changes process-wide Settings puts them back in a finally block,
 * so later tests start from the same values.
 */
package com.brivarel.engine.render.core;

import static com.brivarel.ShopRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.brivarel.ShopRun;
import com.brivarel.ShopTest;
import com.brivarel.application.page.Page;
import com.brivarel.application.page.PageManager;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.parser.node.CWebSelect;
import com.brivarel.engine.render.WebRender;
import com.brivarel.engine.render.control.NotificationScreen;
import com.brivarel.engine.render.control.CWebSelectDisplay;
import com.brivarel.engine.render.control.CWebView;
import com.brivarel.engine.render.menu.SystemMenu;
import com.brivarel.entry.Main;
import com.brivarel.entry.R;
import com.brivarel.platform.Settings;
import com.brivarel.util.RMSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The UI messages of ScreenManager on the shop's home page from the stand-in server: system
 * menu, settings, web view, exit, input editing, barcode scan, select and popups.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenManagerTest extends ShopTest {
    /**
     * Runs every task queued on the main looper; posted ScreenManager messages and dialog clicks
     * take effect only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MScreen screen() {
        // The current screen is taken to be an MScreen; the cast throws otherwise.
        return (MScreen) ScreenManager.getCurrent();
    }

    private static void key(int code) {
        // Only the release is sent, which is when arrow keys act; the menu and back keys used here
        // also respond to it, as the tests show.
        screen().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private static AlertDialog confirmLatest() {
        // Clicks the positive button of the newest dialog and idles, so its handler has run before
        // the caller asserts. The dialog is returned for further checks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void menuKeyOpensSystemMenuAndRefreshReloadsPage() {
        // The old root is kept so the wait below can tell a fresh render from the page already
        // shown.
        final Component page = screen().getRootComponent();
        key(KeyEvent.KEYCODE_MENU);
        PopupWindow menu = SystemMenu.getInstance().getPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.sys_menu_refresh).performClick();
        assertFalse(menu.isShowing());
        // The page is loaded again and drawn as a new page root.
        waitFor("reload", () -> screen().getRootComponent() != page
                && screen().getRootComponent() != null
                && screen().getRootComponent().getDocument() != home);
        // A reload builds a new document object, so the wait compares it against home by identity,
        // while the URL it loaded is still the home URL.
        assertEquals(Main.getHomeUrl(), ((CWebDocument) screen().getRootComponent().getDocument()).getUrl());
    }

    @Test
    public void settingsDialogSavesAndChangesHeaders() {
        // The static font and cache values are read before the dialog changes them, so the finally
        // block can restore them.
        int font = Settings.fontIndex;
        int cache = Settings.cacheIndex;
        int fontSize = Settings.mapFontSize(18);
        int cacheSize = Settings.getMaxCacheSize();
        try {
            // Message 14 opens the settings dialog. Its radio groups are the layout's children at
            // 1 and 3, and they are given the radio ids 3 and 2.
            ScreenManager.postMessage(14, null);
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
            ((RadioGroup) box.getChildAt(1)).check(3);
            ((RadioGroup) box.getChildAt(3)).check(2);
            // Confirming applies both choices. The font size header, the 2 MB cache limit and the
            // two bytes stored in table 7 all follow from them.
            confirmLatest();
            assertEquals("40,25,18", Settings.getInstance().getHeaders().get("cfontSize"));
            assertEquals(2 * 1024 * 1024, Settings.getMaxCacheSize());
            byte[] saved = RMSManager.get(7);
            assertEquals(2, saved[0]);
            assertEquals(1, saved[1]);
        } finally {
            // Settings are static, so without this restore, including the save and the header
            // rebuild, later tests in the same process would run with the changed font, cache size
            // and saved table.
            Settings.fontIndex = font;
            Settings.cacheIndex = cache;
            Settings.setCustomerFontSize(fontSize);
            Settings.setMaxCacheSize(cacheSize);
            Settings.saveUserSettings();
            Settings.getInstance().generateHeaders();
        }
    }

    @Test
    public void message18ShowsWebViewAndBackReturnsToScreen() {
        String url = "http://www.example.org/page";
        // Message 18 replaces the activity's content view with a web view that loads the given
        // URL.
        ScreenManager.postMessage(18, url);
        idle();
        View content = shadowOf(app.get()).getContentView();
        assertTrue(content instanceof CWebView);
        assertEquals(url, shadowOf((WebView) content).getLastLoadedUrl());
        ((CWebView) content).backToBrivaRel();
        // backToBrivaRel hands the content view back to the same MScreen instance that was current
        // before.
        assertSame(screen(), shadowOf(app.get()).getContentView());
    }

    @Test
    public void backOnFirstPageAsksToExit() {
        // With only the home page in history, back does not navigate but asks to exit, and
        // confirming finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirmLatest();
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void pauseDuringALoadThenResumeKeepsBackWorking() {
        // the page's body is cut, so its load waits for a retry while Main pauses
        PageManager.getInstance().load(ShopRun.SHOP + "long-page", "GET", null, true, true);
        // Pausing and resuming while the load is still unfinished must leave back handling as it
        // was, so the exit question still appears.
        app.pause().resume();
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void stoppedLoadReturnsToThePageItKeptOutOfHistory() {
        ShopRun.open(ShopRun.SHOP + "Shop-page2");
        Page page2 = PageManager.getInstance().getCurrent();
        // a load that keeps the page out of history, as Main.load does, held by the server while
        // Main pauses
        PageManager.getInstance().load(ShopRun.SHOP + "app-held-page", "GET", null, true, false);
        // The pause stops the held load. Since that load kept page2 out of history, page2 must
        // still be the current page after resume.
        app.pause().resume();
        assertSame(page2, PageManager.getInstance().getCurrent());
    }

    @Test
    public void backOnTheMessageScreenOfANewMainFinishesIt() {
        // The shared activity is ended first, so the new Main built with message extras is the
        // only one. Its content view is a NotificationScreen.
        exit();
        app = Robolectric.buildActivity(Main.class, new Intent(app.get(), Main.class)
                .putExtra("type", 1).putExtra("title", "Shop").putExtra("message", "Closed on Sunday")).setup();
        ((NotificationScreen) shadowOf(app.get()).getContentView()).onKey(null, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // onKey is called directly with a null view and a back release, and that alone finishes
        // the activity.
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void inputDialogSetsValueAndMasksPasswords() {
        // name is an input on the home page. Its DOM is changed in place before message 3 builds
        // the edit dialog from it.
        CWebInput input = (CWebInput) home.findFirstElement("name");
        InputDOM dom = (InputDOM) input.getDOM();
        // With this type, the dialog's EditText gets the text-password input type checked below.
        dom.type = 8008;
        ScreenManager.postMessage(3, input.getDisplay());
        idle();
        EditText edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        edit.setText("secret");
        // Confirming writes the typed text both into the DOM value and into the element's content.
        confirmLatest();
        assertEquals("secret", dom.value);
        assertEquals("secret", input.getContent());
    }

    @Test
    public void barcodeScanResultGoesIntoInput() {
        CWebInput input = (CWebInput) ShopRun.open(ShopRun.SHOP + "form-page").findFirstElement("code");
        // Each pass clicks the input, which starts the scan activity for a result. The scan is
        // answered first with an OK result and then with a cancelled one, both carrying the same
        // code.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // The click gesture is handled by the input itself, so onGesture returns true.
            assertTrue(((Component) input.getDisplay()).onGesture(22, 0));
            idle();
            Intent scan = shadowOf(app.get()).getNextStartedActivityForResult().intent;
            assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
            // receiveResult delivers the result to the activity as if the scanner had returned it.
            shadowOf(app.get()).receiveResult(scan, result, new Intent().putExtra("SCAN_RESULT", "6901234567892"));
        }
        // the cancelled second scan leaves the box showing the emptied value the form sends
        assertNull(((InputDOM) input.getDOM()).value);
        assertNull(input.getContent());
    }

    @Test
    public void selectChoiceBecomesSelection() {
        CWebSelect select = (CWebSelect) home.findFirstElement("city");
        CWebSelectDisplay display = (CWebSelectDisplay) select.getDisplay();
        // onCommand with a fresh Command opens the choice list as a dialog and reports that it
        // handled it.
        assertTrue(display.onCommand(new Command(), display));
        // Item 1 is the second option, so the selected index becomes 1 and its text is Shanghai.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(1, select.getSelectedIndex());
        assertEquals("Shanghai", select.getSelectOption());
    }

    @Test
    public void formPopupShowsFormAloneAndPutsItBack() {
        Component form = (Component) home.findFirstElement("order").getDisplay();
        Component parent = form.getParent();
        // Parent and index are kept to check that the form comes back to the same place.
        int index = parent.getComponentIndex(form);
        // Message 7 moves the form into a separate popup screen as its root, taking it out of its
        // parent, hence the index of -1.
        ScreenManager.postMessage(7, form);
        idle();
        assertNotSame(screen(), form.getScreen());
        assertSame(form, form.getScreen().getRootComponent());
        assertEquals(-1, parent.getComponentIndex(form));
        // dismissPopup acts at once, with no idle, reinserting the form at its old index and on
        // the main screen.
        ScreenManager.dismissPopup();
        assertSame(parent, form.getParent());
        assertEquals(index, parent.getComponentIndex(form));
        assertSame(screen(), form.getScreen());
    }

    @Test
    public void contextMenuPopsUpAndItsCommandRunsAndClosesIt() throws Exception {
        // The action hi shows an alert with the text after alert:, and the menu's only command
        // runs it when clicked.
        String xml = "<mxml><body><action><item id='hi' type='popup' param='alert:chosen'/></action>"
                + "<menu id='m' align='top'><command id='one' onclick='hi'>One</command></menu></body></mxml>";
        CWebDocument doc = ShopRun.parse(xml);
        // Rendering builds the menu's display hidden. It shows only when message 15 pops it up as
        // the root of its own screen.
        WebRender.getInstance().execute(new Task(doc, null, null, doc, null));
        idle();
        Component menu = (Component) doc.findFirstElement("m").getDisplay();
        assertFalse(menu.isRealVisible());
        ScreenManager.postMessage(15, menu);
        idle();
        assertSame(menu, menu.getScreen().getRootComponent());
        // A click on the command item.
        menu.getComponent(0).onGesture(22, 0);
        idle();
        // After the command runs, the popup is closed and the menu is back on the main screen, and
        // the alert shows the text from the action.
        assertSame(screen(), menu.getScreen());
        assertEquals("chosen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

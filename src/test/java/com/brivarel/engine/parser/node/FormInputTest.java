package com.brivarel.engine.parser.node;

import static com.brivarel.ShopRun.SHOP;
import static com.brivarel.ShopRun.open;
import static com.brivarel.ShopRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;

import com.brivarel.ShopTest;
import com.brivarel.engine.parser.action.ActionParser;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.util.RMSManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Date, checkbox, radio and auto-saved inputs of a stand-in shop form, through their displays
 * and ScreenManager's dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormInputTest extends ShopTest {
    private static final String FORM = SHOP + "form-page";

    private static Component display(CWebElement e) {
        return (Component) e.getDisplay();
    }

    /** The screen laid out, then the top-left 80x30 of the element's display. */
    private static Bitmap drawn(CWebElement e) {
        ((MScreen) ScreenManager.getCurrent()).getRootComponent().validate();
        // The bitmap is always 80x30, whatever the display's size, so two drawings can be compared
        // with sameAs.
        Bitmap b = Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888);
        display(e).paint(new Canvas(b));
        return b;
    }

    private static void type(CWebElement input, String text) {
        // Message 3 opens a dialog holding an EditText for the input. The idle lets that posted
        // work run before the latest dialog is read.
        ScreenManager.postMessage(3, display(input));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second idle lets the confirmed text reach the input, and the autosave store, before
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void datePickedAndBoxesClickedAreSent() throws Exception {
        CWebDocument form = open(FORM);
        CWebInput day = (CWebInput) form.findFirstElement("day");
        // Compared with an all-transparent bitmap of the same size, which proves the starting date
        // was drawn at all.
        assertFalse("starting value drawn", drawn(day).sameAs(Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888)));
        // The first and second "tea" boxes start in different states, so their drawings must
        // differ.
        assertFalse("checked and unchecked drawn apart", drawn(form.findElement("tea").get(0)).sameAs(drawn(form.findElement("tea").get(1))));
        assertTrue(display(day).onGesture(22, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker p = picker.getDatePicker();
        // DatePicker months count from zero, so month 1 here is the second month. The form's date
        // starts as 2024-02-28, which packs to 20240128.
        assertEquals("starts at the value", 2024 * 10000 + 100 + 28, p.getYear() * 10000 + p.getMonth() * 100 + p.getDayOfMonth());
        // Month 0 with day 5 is the first of January, which the input stores as "2025-01-05".
        picker.updateDate(2025, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2025-01-05", day.getContent());

        // a click flips a checkbox; a radio clears the other of its name
        for (CWebElement box : form.findElement("tea")) {
            assertTrue(display(box).onGesture(22, 0));
        }
        // The second "size" radio supplies size=l and clears its sibling.
        display(form.findElement("size").get(1)).onGesture(22, 0);
        // The day input serves as the source element of the send action.
        assertTrue(ActionParser.getInstance().handle(day, "send"));
        CWebDocument echo = shown(SHOP + "form-echo?");
        assertEquals("day=2025-01-05&tea=green&size=l", echo.findFirstElement("body").getContent(null, "text"));
    }

    @Test
    public void autosavedInputsComeBackOnTheNextPage() throws Exception {
        CWebDocument form = open(FORM);
        type(form.findFirstElement("nick"), "Lin");
        type(form.findFirstElement("phone"), "138");

        Map<String, String> kept = new HashMap<String, String>();
        // The autosave record is a run of readUTF pairs, each a key then a value, read until
        // EOFException marks its end.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RMSManager.get(RMSManager.INDEX_AUTOSAVE)));
        try {
            while (true) {
                kept.put(in.readUTF(), in.readUTF());
            }
        } catch (EOFException e) {
        }
        // Each key is the page address followed by the input's name.
        assertEquals("Lin", kept.get(FORM + "nick"));
        assertEquals("138", kept.get(FORM + "phone"));

        // The same page opened again takes its starting values from that record.
        CWebDocument again = open(FORM);
        assertEquals("Lin", ((CWebInput) again.findFirstElement("nick")).getContent());
        assertEquals("138", ((CWebInput) again.findFirstElement("phone")).getContent());
    }
}

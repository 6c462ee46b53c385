/*
 * Tests the DialogController that a RecordingPage exposes to its page as HUFPALWIDGET. It covers
 * dialogs the page asks for with a JSON button list, plus native confirm and block dialogs built
 * from string resources. After each show call, shown() idles the main looper before the latest
 * dialog is inspected. page.next reads the callbacks the page receives.
 */
package com.torletro.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.RecordingPage;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** HUFPALWIDGET: the page's dialogs and the native block and confirm dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogControllerTest {
    private RecordingPage page;
    private DialogController dialogs;

    @Before
    public void setUp() throws Exception {
        page = RecordingPage.launch();
        dialogs = (DialogController) page.getJavaScriptInterface("HUFPALWIDGET");
    }

    private static Dialog shown() {
        // Idling runs any pending main-looper work before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static LinearLayout buttons(Dialog d) {
        // The children of the button row follow the order of the buttons given.
        return d.findViewById(R.id.layoutButtons);
    }

    @Test
    public void pageDialogReportsTheTappedButtonAndBackAsCancel() throws Exception {
        dialogs.showDialog("Delete", "Delete 2 items?", "true", "[{\"text\":\"OK\"},{\"text\":\"Cancel\"}]");
        Dialog d = shown();
        assertEquals("Delete 2 items?", ((TextView) d.findViewById(R.id.message)).getText().toString());
        assertEquals(2, buttons(d).getChildCount());
        buttons(d).getChildAt(0).performClick();
        // Tapping the first button reports index "0" and leaves the controller not visible.
        assertArrayEquals(new String[] {"huf.pal.onDlgJAVACallback", "0"}, page.next("huf.pal.onDlgJAVACallback"));
        assertFalse(dialogs.isVisible());

        dialogs.showDialog("Delete", "Again?", "true", "[{\"text\":\"OK\"},{\"text\":\"Cancel\"}]");
        // Back reports "1", the index of the Cancel button in this list.
        shown().onBackPressed();
        assertArrayEquals(new String[] {"huf.pal.onDlgJAVACallback", "1"}, page.next("huf.pal.onDlgJAVACallback"));
    }

    /** Rule: the page's cancelable flag decides whether the dialog can be cancelled; the text keeps its colour. */
    @Test
    public void pageDialogCancelableFlagIsApplied() {
        // The cancelable flag arrives as the string "false" or "true".
        dialogs.showDialog("Copy", "Copying", "false", "[{\"text\":\"OK\"}]");
        Dialog d = shown();
        assertFalse(shadowOf(d).isCancelable());
        dialogs.showDialog("Copy", "Copied", "true", "[{\"text\":\"OK\"}]");
        d = shown();
        assertTrue(shadowOf(d).isCancelable());
        // The message text must not be drawn in red.
        assertTrue(((TextView) d.findViewById(R.id.message)).getCurrentTextColor() != Color.RED);
    }

    @Test
    public void confirmAndBlockDialogsRunTheirListeners() {
        final int[] confirmed = {0};
        // The first listener adds 1 and the second adds 10, so a total of 1 shows that only the
        // first ran.
        dialogs.showConfirmDialog(R.string.PurchaseDTSInformation, v -> confirmed[0]++, v -> confirmed[0] += 10);
        Dialog d = shown();
        assertTrue(dialogs.isVisible());
        buttons(d).getChildAt(0).performClick();
        assertEquals(1, confirmed[0]);
        assertFalse(d.isShowing());

        // The block dialog shows the resource's text, and its first button closes it.
        dialogs.showBlockDialog(R.string.item_purchased);
        d = shown();
        assertEquals(page.getString(R.string.item_purchased), ((TextView) d.findViewById(R.id.message)).getText().toString());
        buttons(d).getChildAt(0).performClick();
        assertFalse(dialogs.isVisible());
    }
}

package com.torletro.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torletro.layout.PageType;
import com.torletro.layout.PagesTestSupport;
import com.torletro.layout.PhotoBrowserPage;
import com.torletro.layout.ViewLayoutManager;
import com.torletro.huf4android.RecordingPage;
import com.torletro.mediagrid.MediaItem;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.widget.TutorialOverlay;
import com.torletro.wonton.AppPreferences;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The grid is filled through addData as the page does, taps reach the page, edit mode. */
@RunWith(RobolectricTestRunner.class)
public class BrowserGridTest {
    private static final String JS = "huf.PhotoBrowserController";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String item(int i) {
        // estimatedSize is 100 + i, so item 2 carries 102, the value read back later as flags of
        // the checked item.
        return "{\"filePath\":\"/sdcard/DCIM/p" + i + ".jpg\",\"thumbPath\":\"\",\"type\":\"photo_file\",\"title\":\"p" + i + "\",\"estimatedSize\":" + (100 + i) + "}";
    }

    private static void touch(View v, int action, long down, float x, float y) {
        // An event from obtain comes from a pool, so it is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void addDataTapLongTapAndEditMode() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        RecordingPage page = app.page;
        ViewLayoutManager vlm = app.vlm;
        vlm.pushView(PageType.PhotoBrowser.getName());
        idle();
        PhotoBrowserPage browser = (PhotoBrowserPage) page.getJavaScriptInterface("HUFPHOTOBROWSERCONTROLLER");

        browser.setBrowserType("grid");
        browser.setType("photo_file");
        browser.reloadBrowser("3", "true");
        idle();

        // the grid asks the page for the first batch, the page answers through addData
        String[] request = page.next(JS + ".endOfDataHandler");
        assertNotNull(request);
        assertEquals("0", request[1]);
        for (int i = 0; i < 3; i++) {
            // Only the last of the three, index 2, passes true.
            browser.addData(i == 2, i, item(i));
        }
        idle();
        MediaBrowserView grid = ((BrowserView) browser).gridView;
        long end = System.currentTimeMillis() + 5000;
        // Items arrive asynchronously; poll up to 5 s for the last one, idling the looper between
        // tries.
        while (grid.dataRenderer.getMediaItem(2) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("/sdcard/DCIM/p1.jpg", grid.dataRenderer.getMediaItem(1).filePath);

        // lay the page out and tap the second cell (3 columns in portrait)
        View root = browser.getRootView();
        // Until the page is measured and laid out the grid has no size, and the slot scan below
        // would find nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
        View gl = ((ViewGroup) root.findViewById(R.id.gl_root_view_layout)).getChildAt(0);
        // a point inside the second cell, found on the grid's own layout
        float x = -1, y = -1;
        // Scan in 4 px steps for the first point that maps to slot 1; x < 0 stops both loops once
        // it is found, and the +4 moves the touch off the slot's edge.
        for (int py = 0; py < gl.getHeight() && x < 0; py += 4) {
            for (int px = 0; px < gl.getWidth() && x < 0; px += 4) {
                if (grid.dataRenderer.grid.getSlotIndex(px, py) == 1) {
                    x = px + 4;
                    y = py + 4;
                }
            }
        }
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share one down time with no clock advance between them, so this is a tap.
        touch(gl, MotionEvent.ACTION_DOWN, down, x, y);
        touch(gl, MotionEvent.ACTION_UP, down, x, y);
        idle();
        assertArrayEquals(new String[] {JS + ".onClickedItemByIndex", "1", "false"}, page.next(JS + ".onClickedItemByIndex"));

        down = SystemClock.uptimeMillis();
        // One slot width to the left of slot 1 is slot 0, in the same row.
        touch(gl, MotionEvent.ACTION_DOWN, down, x - grid.dataRenderer.grid.layout.slotWidth, y);
        // Two seconds of looper time pass while the finger is down, so the long press fires before
        // the UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(gl, MotionEvent.ACTION_UP, down, x - grid.dataRenderer.grid.layout.slotWidth, y);
        assertArrayEquals(new String[] {JS + ".onLongClickedItemByIndex", "0"}, page.next(JS + ".onLongClickedItemByIndex"));

        // edit mode: the page checks an item, the actions read the checked items
        browser.toggleEditMode("true");
        browser.setCheckedData("2", "true");
        idle();
        ArrayList checked = browser.getCheckedData();
        assertEquals(1, checked.size());
        assertEquals("/sdcard/DCIM/p2.jpg", ((MediaItem) checked.get(0)).filePath);
        assertEquals(102, ((MediaItem) checked.get(0)).flags);
        // a frame of the grid in edit mode (check boxes, the checked mark, labels) draws
        gl.draw(new Canvas(Bitmap.createBitmap(gl.getWidth(), gl.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void tutorialMovedToANewRootIsRemovedByATouch() {
        Context context = RuntimeEnvironment.getApplication();
        // Start from the not-shown state; the asserts below need show() to have placed the
        // overlay.
        AppPreferences.getInstance(context).setTutorialPageIsShown(false);
        RelativeLayout oldRoot = new RelativeLayout(context);
        RelativeLayout newRoot = new RelativeLayout(context);
        TutorialOverlay overlay = TutorialOverlay.show(context, oldRoot);
        overlay.overlayToRoot(newRoot);
        // After the move the overlay sits under the new root, where a single touch must detach it.
        assertEquals(1, newRoot.getChildCount());

        touch(newRoot.getChildAt(0), MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 1, 1);
        assertEquals(0, newRoot.getChildCount());
    }
}

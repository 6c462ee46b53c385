package com.torletro.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.PageType;
import com.torletro.layout.PagesTestSupport;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** List and detail views: albums and tracks from addData, a tapped track reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {
    private static final String JS = "huf.MusicBrowserController";

    private static String track(String title, String album) {
        // The album field decides which list row a track joins; every track is a local mp3.
        return "{\"title\":\"" + title + "\",\"album\":\"" + album + "\",\"artist\":\"A\",\"filePath\":\"/sdcard/Music/" + title + ".mp3\",\"mediaSource\":\"Local\"}";
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        PagesTestSupport.idle();
    }

    @Test
    public void albumListAndDetail() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.MusicBrowser.getName());
        PagesTestSupport.idle();
        MusicBrowserController browser = (MusicBrowserController) app.page.getJavaScriptInterface("HUFMUSICBROWSERCONTROLLER");

        browser.setBrowserType("list");
        browser.setTotalDataLength(3);
        browser.addData(true, 0, track("one", "First"));
        browser.addData(true, 1, track("two", "First"));
        browser.addData(true, 2, track("three", "Second"));
        PagesTestSupport.idle();
        View root = browser.getRootView();
        layout(root);
        ListView list = (ListView) root.findViewById(R.id.music_listView);
        // The adapter counts header and footer views, so they are subtracted; three tracks in two
        // albums give two rows.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The first row is album First, holding its two tracks.
        ViewGroup tracks = (ViewGroup) list.getChildAt(0).findViewById(R.id.musicListViewRowLists);
        assertEquals(2, tracks.getChildCount());
        View second = tracks.getChildAt(1);
        assertEquals("two", ((TextView) second.findViewById(R.id.musicListViewTitle)).getText().toString());
        // Tapping a track inside an album row reports that track's data index to the page.
        second.performClick();
        assertArrayEquals(new String[] {JS + ".onClickedItemByIndex", "1", "false"}, app.page.next(JS + ".onClickedItemByIndex"));

        browser.setBrowserType("detail");
        // Detail mode is fed again from index 0, and each track becomes its own row.
        browser.addData(false, 0, track("one", "First"));
        browser.addData(true, 1, track("two", "First"));
        PagesTestSupport.idle();
        layout(root);
        ListView detail = (ListView) root.findViewById(R.id.music_listView);
        assertEquals(2, detail.getAdapter().getCount() - detail.getHeaderViewsCount() - detail.getFooterViewsCount());
    }

    @Test
    public void listShowsTracksAfterDeactivateAndActivate() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.MusicBrowser.getName());
        PagesTestSupport.idle();
        MusicBrowserController browser = (MusicBrowserController) app.page.getJavaScriptInterface("HUFMUSICBROWSERCONTROLLER");

        browser.setBrowserType("list");
        // A deactivate and activate cycle before any data must not stop the list from showing
        // tracks.
        browser.deactivate();
        browser.activate();
        browser.setTotalDataLength(1);
        browser.addData(true, 0, track("one", "First"));
        PagesTestSupport.idle();
        View root = browser.getRootView();
        layout(root);
        ListView list = (ListView) root.findViewById(R.id.music_listView);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void albumArtLoadsAfterTheNoItemsText() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.MusicBrowser.getName());
        PagesTestSupport.idle();
        MusicBrowserController browser = (MusicBrowserController) app.page.getJavaScriptInterface("HUFMUSICBROWSERCONTROLLER");
        File art = File.createTempFile("art", ".png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            // A real 8x8 PNG, so the artwork has an image to decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        browser.setBrowserType("list");
        // The no-items text is shown before the data arrives; the artwork must still load after
        // the text is hidden again.
        browser.showTextView("there_are_no_media_items", null);
        PagesTestSupport.idle();
        browser.setTotalDataLength(1);
        // thumbPath is spliced in just before the closing brace of the track JSON.
        browser.addData(true, 0, track("one", "First").replace("}", ",\"thumbPath\":\"" + art.getPath() + "\"}"));
        browser.showTextView(null, null);
        View root = browser.getRootView();
        ListView list = (ListView) root.findViewById(R.id.music_listView);
        View artwork = null;
        // Artwork loads asynchronously: lay out again every 100 ms, for up to 5 s, until the first
        // row's artwork view is visible.
        for (int i = 0; i < 50 && (artwork == null || artwork.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(100);
            layout(root);
            artwork = list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(R.id.musicListViewArtwork);
        }
        assertEquals(View.VISIBLE, artwork.getVisibility());
    }
}

package com.torletro.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.PageType;
import com.torletro.layout.PagesTestSupport;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3, list and detail views: albums and tracks from addData, a tapped track reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {
    private static final String JS = "huf.MusicBrowserController";

    private static String track(String title, String album) {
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
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        ViewGroup tracks = (ViewGroup) list.getChildAt(0).findViewById(R.id.musicListViewRowLists);
        assertEquals(2, tracks.getChildCount());
        View second = tracks.getChildAt(1);
        assertEquals("two", ((TextView) second.findViewById(R.id.musicListViewTitle)).getText().toString());
        second.performClick();
        assertArrayEquals(new String[] {JS + ".onClickedItemByIndex", "1", "false"}, app.page.next(JS + ".onClickedItemByIndex"));

        browser.setBrowserType("detail");
        browser.addData(false, 0, track("one", "First"));
        browser.addData(true, 1, track("two", "First"));
        PagesTestSupport.idle();
        layout(root);
        ListView detail = (ListView) root.findViewById(R.id.music_listView);
        assertEquals(2, detail.getAdapter().getCount() - detail.getHeaderViewsCount() - detail.getFooterViewsCount());
    }
}

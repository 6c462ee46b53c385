/*
 * Checks the video browser's side panel, which the view manager shows as one of the browser's
 * pages in its pager. Showing the panel moves the pager to the panel's index in the visible-page
 * list; closing it moves the pager back to currentIndex. Choosing a location button sets the
 * browser's media source and also closes the panel. Back is consumed only while the panel is open.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torletro.browser.BrowserView;
import com.torletro.media.MediaSource;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side panel opens and closes; choosing a location switches the browser's source. */
@RunWith(RobolectricTestRunner.class)
public class SidePanelTest {

    @Test
    public void openCloseAndSwitchSource() {
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.VideoBrowser.getName());
        PagesTestSupport.idle();
        BrowserView browser = (BrowserView) app.vlm.getCurrentController();
        // An index above 0 means the panel is in the list and is not the first page, so showing it
        // is a real pager move.
        int sideIndex = app.vlm.getVisiblePages(PageType.VideoBrowser).indexOf(PageType.SidePanel);
        assertTrue(sideIndex > 0);

        app.vlm.showSidePanel(true);
        PagesTestSupport.idle();
        assertEquals(sideIndex, app.vlm.pager.getCurrentItem());

        app.click(PageType.SidePanel, R.id.BtnHomeMedia);
        assertEquals(MediaSource.DLNA_DMS, browser.getMediaSource());
        // choosing a location closes the panel
        assertEquals(app.vlm.currentIndex, app.vlm.pager.getCurrentItem());
        // With the panel already closed by the location choice, back is not consumed here.
        assertFalse(app.vlm.handleBackPressed());

        app.vlm.showSidePanel(true);
        PagesTestSupport.idle();
        // While the panel is open, back closes it and reports the press as handled.
        assertTrue(app.vlm.handleBackPressed());
        assertEquals(app.vlm.currentIndex, app.vlm.pager.getCurrentItem());

        app.vlm.showSidePanel(true);
        PagesTestSupport.idle();
        app.click(PageType.SidePanel, R.id.BtnLocalDevice);
        assertEquals(MediaSource.Local, browser.getMediaSource());
    }
}

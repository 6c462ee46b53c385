/*
 * Checks the page stack of ViewLayoutManager. Home is current at start and its view is in the
 * pager adapter. Each Home tile and the About button push the expected controller, and Back
 * returns to Home. Unknown names passed to pushView or replaceView leave the stack unchanged, and
 * Back at Home finishes the activity.
 */
package com.torletro.layout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home on start, its tiles and About button, Back; an unknown page name is refused. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void homeTilesAboutAndBack() {
        PagesTestSupport app = new PagesTestSupport();
        assertTrue(app.vlm.getCurrentController() instanceof HomeLayout);
        // Home's view must be among the views the pager adapter holds.
        assertTrue(app.vlm.pagerAdapter.views.contains(app.view(PageType.Home)));

        // click idles the looper, so the pushed page is current by the next check.
        app.click(PageType.Home, R.id.buttonPhoto);
        assertTrue(app.vlm.getCurrentController() instanceof PhotoBrowserPage);
        app.page.onBackPressed();
        PagesTestSupport.idle();
        assertTrue(app.vlm.getCurrentController() instanceof HomeLayout);

        app.click(PageType.Home, R.id.buttonMusic);
        assertTrue(app.vlm.getCurrentController() instanceof MusicBrowserController);
        app.page.onBackPressed();
        PagesTestSupport.idle();

        app.click(PageType.Home, R.id.buttonVideo);
        assertTrue(app.vlm.getCurrentController() instanceof VideoBrowserLayout);
        app.page.onBackPressed();
        PagesTestSupport.idle();

        app.click(PageType.Home, R.id.imageButtonAbout);
        // About is compared to the registered instance with assertSame; the tile pages are checked
        // only by type.
        assertSame(app.vlm.getController(PageType.About), app.vlm.getCurrentController());
        app.page.onBackPressed();
        PagesTestSupport.idle();
        assertTrue(app.vlm.getCurrentController() instanceof HomeLayout);
        // Back from a pushed page pops it and leaves the activity running.
        assertFalse(app.page.isFinishing());

        // a name with no page is refused: no throw, Home stays the only page on the stack
        app.vlm.pushView("NoSuchPage");
        // An empty name is refused like an unknown one.
        app.vlm.pushView("");
        PagesTestSupport.idle();
        assertTrue(app.vlm.getCurrentController() instanceof HomeLayout);

        // at the root Back ends the activity
        app.page.onBackPressed();
        PagesTestSupport.idle();
        assertTrue(app.page.isFinishing());
    }

    @Test
    public void replaceViewWithUnknownPageKeepsTheStack() {
        PagesTestSupport app = new PagesTestSupport();
        // An unknown name with a null second argument must leave Home alone on the stack; the
        // following Back proves it by finishing the activity instead of returning to another page.
        app.vlm.replaceView("NoSuchPage", null);
        PagesTestSupport.idle();
        assertTrue(app.vlm.getCurrentController() instanceof HomeLayout);

        app.page.onBackPressed();
        PagesTestSupport.idle();
        assertTrue(app.page.isFinishing());
    }
}

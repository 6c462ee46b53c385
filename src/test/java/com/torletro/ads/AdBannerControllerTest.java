/*
 * Each test builds a fresh activity, inflates the player's ad layout into a FrameLayout and drives
 * a new controller. Work posted to the main thread is run by idling the main looper. The
 * activation flag is static, so tearDown turns it off again for the tests that follow.
 */
package com.torletro.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.PageType;
import com.torletro.layout.PagesTestSupport;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.ProductActivation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The banner's rules (the player's banner runs in VideoPlayerControllerTest): on a browser, back after the hidden time, none once activated. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerControllerTest {
    private FrameLayout parent;
    private AdBannerController ads;

    /**
     * Runs every task posted to the paused main looper so far.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View banner() {
        return parent.findViewById(R.id.layout_advertisement);
    }

    /**
     * The controller gets no ad view, and hiddenMinutes is passed as its hidden time.
     */
    private void attach(int hiddenMinutes) {
        ads.attachToParent(parent);
        ads.bindAdView(null, hiddenMinutes);
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        LayoutInflater.from(activity).inflate(R.layout.view_admob_videoplayer, parent, true);
        activity.setContentView(parent);
        ads = new AdBannerController();
    }

    @After
    public void tearDown() {
        // Clears the static flag so that an activated state does not leak into the next test.
        ProductActivation.setActivated(false);
    }

    @Test
    public void bannerComesBackWhenTheHiddenTimeIsOver() throws Exception {
        // A hidden time of 0 lets the closed banner come back at once.
        attach(0);
        ads.showAd(true);
        idle();
        parent.findViewById(R.id.btn_close_ad).performClick();
        // Polls every 10 ms, for up to five seconds, until refreshPending clears, then idles the
        // main looper before checking the banner.
        long end = System.currentTimeMillis() + 5000;
        while (ads.refreshPending && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        idle();
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    /** A content browser's local list shows the banner above its bottom bar. */
    @Test
    public void bannerOnALocalBrowserList() throws Exception {
        // Builds the page stack and pushes the music browser page onto it.
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.MusicBrowser.getName());
        PagesTestSupport.idle();
        MusicBrowserController browser = (MusicBrowserController) app.page.getJavaScriptInterface("HUFMUSICBROWSERCONTROLLER");
        // The "list" type is the local list view that should carry the banner.
        browser.setBrowserType("list");
        PagesTestSupport.idle();
        View root = browser.getRootView();
        View banner = root.findViewById(R.id.layout_advertisement);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner must sit directly inside the bottom bar view.
        assertSame(root.findViewById(R.id.gl_bottombar_view), banner.getParent());
    }

    @Test
    public void noBannerOnceActivated() {
        // Activated before attaching, so the banner must stay hidden even though showAd asks for
        // it.
        ProductActivation.setActivated(true);
        attach(1);
        ads.showAd(true);
        idle();
        assertTrue(banner().getVisibility() != View.VISIBLE);
    }
}

/*
 * Drives two settings pages through the shared PagesTestSupport harness, one page at a time: push
 * the page by name, idle the main looper so it is built, act on one view, then press back and idle
 * again before the next page. On the media-server page, tapping the music switch must cause a
 * setShareAudio controller call and show the Enable string. On the video page, choosing the
 * 15-minute option must store 900 in VideoPositionPreferences, and the option must be checked
 * again when the page is reopened.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.VideoPositionPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Media server and video settings pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Looks the view up on the page's current view and returns its text; the cast throws
     * ClassCastException if the id belongs to something other than a TextView.
     */
    private static String text(PagesTestSupport app, PageType page, int id) {
        return ((TextView) app.view(page).findViewById(id)).getText().toString();
    }

    @Test
    public void mediaServerAndVideoSettings() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        // Read from the app's resources rather than written as a literal, so the check follows the
        // string resource.
        String enable = app.page.getString(R.string.Enable);

        app.vlm.pushView(PageType.DMSSetting.getName());
        PagesTestSupport.idle();
        app.click(PageType.DMSSetting, R.id.DMSSettingMusicEnable);
        assertNotNull(app.page.next("huf.DMSSettingController.setShareAudio"));
        assertEquals(enable, text(app, PageType.DMSSetting, R.id.textViewDMSSettingPageMusicResult));
        // Back pops the page; the idle that follows lets the pop finish before another page is
        // pushed.
        app.page.onBackPressed();
        PagesTestSupport.idle();

        app.vlm.pushView(PageType.VideoSetting.getName());
        PagesTestSupport.idle();
        ((RadioButton) app.view(PageType.VideoSetting).findViewById(R.id.OptionOver15Minutes)).setChecked(true);
        // Fifteen minutes is stored as 900, which is 15 × 60, so the preference is kept in
        // seconds.
        assertEquals(900L, VideoPositionPreferences.getInstance(app.page).getResumeVideoMinimumDuration());
        app.page.onBackPressed();
        PagesTestSupport.idle();
        // Reopening the page after leaving it checks that the choice is shown again, not just set
        // once on the first view.
        app.vlm.pushView(PageType.VideoSetting.getName());
        PagesTestSupport.idle();
        assertTrue(((RadioButton) app.view(PageType.VideoSetting).findViewById(R.id.OptionOver15Minutes)).isChecked());
        app.page.onBackPressed();
        PagesTestSupport.idle();
    }
}

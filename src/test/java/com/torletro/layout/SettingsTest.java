package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.auth.SignInActivity;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.CloudPreferences;
import com.torletro.wonton.VideoPositionPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: media server, video and cloud settings pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String text(PagesTestSupport app, PageType page, int id) {
        return ((TextView) app.view(page).findViewById(id)).getText().toString();
    }

    @Test
    public void mediaServerVideoAndCloudSettings() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        String enable = app.page.getString(R.string.Enable);

        app.vlm.pushView(PageType.DMSSetting.getName());
        PagesTestSupport.idle();
        app.click(PageType.DMSSetting, R.id.DMSSettingMusicEnable);
        assertNotNull(app.page.next("huf.DMSSettingController.setShareAudio"));
        assertEquals(enable, text(app, PageType.DMSSetting, R.id.textViewDMSSettingPageMusicResult));
        app.page.onBackPressed();
        PagesTestSupport.idle();

        app.vlm.pushView(PageType.VideoSetting.getName());
        PagesTestSupport.idle();
        ((RadioButton) app.view(PageType.VideoSetting).findViewById(R.id.OptionOver15Minutes)).setChecked(true);
        assertEquals(900L, VideoPositionPreferences.getInstance(app.page).getResumeVideoMinimumDuration());
        app.page.onBackPressed();
        PagesTestSupport.idle();
        app.vlm.pushView(PageType.VideoSetting.getName());
        PagesTestSupport.idle();
        assertTrue(((RadioButton) app.view(PageType.VideoSetting).findViewById(R.id.OptionOver15Minutes)).isChecked());
        app.page.onBackPressed();
        PagesTestSupport.idle();

        app.vlm.pushView(PageType.CloudSetting.getName());
        PagesTestSupport.idle();
        app.click(PageType.CloudSetting, R.id.AutoUploadPhotosEnable);
        int user = CloudManager.getInstance(app.page).getUserId();
        assertTrue(CloudPreferences.getInstance(app.page).isAutoUploadPhotos(user));
        assertEquals(enable, text(app, PageType.CloudSetting, R.id.textViewAutoUploadPhotosResult));

        // signed out: the button offers sign-in, which opens the sign-in screen
        Button sign = (Button) app.view(PageType.CloudSetting).findViewById(R.id.buttonSign);
        String signIn = app.page.getString(R.string.SignIn);
        long end = System.currentTimeMillis() + 5000;
        while (!signIn.contentEquals(sign.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            PagesTestSupport.idle();
        }
        assertEquals(signIn, sign.getText().toString());
        sign.performClick();
        Intent started = null;
        end = System.currentTimeMillis() + 5000;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            PagesTestSupport.idle();
            started = shadowOf(app.page).getNextStartedActivity();
        }
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
    }
}

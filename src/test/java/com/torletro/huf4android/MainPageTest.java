/*
 * Launches MainPage through the package's launch intent, as the launcher would, after binding the
 * app's services. It checks that the intent resolves to MainPage and that the page registers its
 * JavaScript bridges under their names, four of them with the expected types. It also checks that
 * the media-button receiver held by HufHost is the one the manifest declares for
 * ACTION_MEDIA_BUTTON.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.torletro.player.AudioPlayer;
import com.torletro.widget.DialogController;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher starts MainPage with its bridges and the media-button receiver. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    @Test
    public void launcherStartsMainPageWithItsBridges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Services must be bound before the activity is built; bindServices supplies the binders
        // Robolectric would not.
        StartApp.bindServices();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainPage.class.getName(), launch.getComponent().getClassName());
        MainPage page = Robolectric.buildActivity(MainPage.class, launch).setup().get();

        assertTrue(page.getJavaScriptInterface("HUFPALCORE") instanceof HufPalCore);
        assertTrue(page.getJavaScriptInterface("HUFPALWIDGET") instanceof DialogController);
        assertTrue(page.getJavaScriptInterface("HUFNETWORKMEDIA") instanceof NetworkMediaBridge);
        assertTrue(page.getJavaScriptInterface("HUFAUDIOPLAYER") instanceof AudioPlayer);
        // These four bridges are checked only for presence, not for their type.
        for (String name : new String[] {"HUFCLOUDBROWSER", "HUFSYSTEMEVENT", "HUFCONTENTFEATURE", "HUFPREFERENCESUPNP"}) {
            assertNotNull(name, page.getJavaScriptInterface(name));
        }

        // The field is private, so it is read by reflection; renaming it in HufHost makes this
        // test fail with NoSuchFieldException.
        Field f = HufHost.class.getDeclaredField("mediaButtonReceiver");
        f.setAccessible(true);
        ComponentName receiver = (ComponentName) f.get(page);
        assertEquals(HufHost.MediaButtonIntentReceiver.class.getName(), receiver.getClassName());
        // The query is limited to this package, so other apps' receivers cannot match;
        // found.get(0) expects at least one result.
        List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName()), 0);
        assertEquals(HufHost.MediaButtonIntentReceiver.class.getName(), found.get(0).activityInfo.name);
    }
}

/*
 * Checks the bridge's sharing calls. getSendToList answers with the activities that handle
 * ACTION_SEND for a MIME type, and startSendTo launches one of them with an item's URI. setUp
 * registers a single fake resolver entry, "Mailer", for an image/jpeg send intent and gives its
 * package an icon. The listing writes that icon to a file and returns the file's path. Answers are
 * read straight from the queue of the host activity borrowed from MediaLibraryBridgeTest.
 */
package com.torletro.spark.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.torletro.spark.bridge.MediaLibraryBridge;
import com.torletro.spark.bridge.MediaLibraryBridgeTest;
import com.torletro.spark.loader.FakeMediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    private MediaLibraryBridgeTest.Host host;
    private MediaLibraryBridge bridge;

    @Before
    public void setUp() {
        // The fake store is installed before the host is built, as in MediaLibraryBridgeTest.
        FakeMediaStore.install();
        host = Robolectric.buildActivity(MediaLibraryBridgeTest.Host.class).get();
        // The listing is checked for label, package and class name. The application info's package
        // is set to the one the icon is registered under.
        ResolveInfo mailer = new ResolveInfo();
        mailer.nonLocalizedLabel = "Mailer";
        mailer.activityInfo = new ActivityInfo();
        mailer.activityInfo.packageName = "com.example.mail";
        mailer.activityInfo.name = "com.example.mail.Compose";
        mailer.activityInfo.applicationInfo = new ApplicationInfo();
        mailer.activityInfo.applicationInfo.packageName = "com.example.mail";
        // The icon here is a 4x4 bitmap; the second test replaces it with a ColorDrawable.
        shadowOf(host.getPackageManager()).setUnbadgedApplicationIcon("com.example.mail",
                new BitmapDrawable(host.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // This action and type must match what the bridge queries for image/jpeg, or no target is
        // listed and the length check fails.
        Intent send = new Intent();
        send.setType("image/jpeg");
        send.setAction(Intent.ACTION_SEND);
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(send, mailer);
        bridge = new MediaLibraryBridge(host);
    }

    @After
    public void tearDown() {
        bridge.release();
    }

    @Test
    public void listsSendTargetsAndSendsOneItemToTheChosenOne() throws Exception {
        // The answer must echo the ticket "tk" and arrive on the callback "onTargets".
        bridge.getSendToList("image/jpeg", "1", "tk", "onTargets");
        String[] call = host.calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        assertEquals("onTargets", call[0]);
        JSONObject list = new JSONObject(call[1]);
        assertEquals("tk", list.getString("ticket"));
        JSONArray targets = list.getJSONArray("launchables");
        assertEquals(1, targets.length());
        assertEquals("Mailer", targets.getJSONObject(0).getString("label"));
        assertEquals("com.example.mail.Compose", targets.getJSONObject(0).getString("className"));
        // The icon field holds a file path, and a non-empty file shows the icon was written out.
        assertTrue(new File(targets.getJSONObject(0).getString("icon")).length() > 0);

        // startSendTo sends no callback; it is checked through the next activity the host started.
        bridge.startSendTo("com.example.mail", "com.example.mail.Compose", "image/jpeg", "file:///sdcard/a.jpg");
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
        // The item's URI string is parsed and passed as EXTRA_STREAM.
        assertEquals(Uri.parse("file:///sdcard/a.jpg"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Rule: an app whose icon is drawn, not a bitmap (an adaptive or vector icon), is listed with it. */
    @Test
    public void appWithADrawnIconIsListed() throws Exception {
        // A ColorDrawable has no backing bitmap, yet the target must still be listed with a
        // non-empty icon file.
        shadowOf(host.getPackageManager()).setUnbadgedApplicationIcon("com.example.mail", new ColorDrawable(Color.BLUE));
        bridge.getSendToList("image/jpeg", "1", "tk", "onTargets");
        String[] call = host.calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        JSONArray targets = new JSONObject(call[1]).getJSONArray("launchables");
        assertEquals(1, targets.length());
        assertTrue(new File(targets.getJSONObject(0).getString("icon")).length() > 0);
    }
}

/*
 * Tests HUFNETWORKMEDIA: network availability, the local IP list, media scanning and HTTP status
 * probing. A fake media provider is registered before the page launches so that scan requests
 * reach it, and it answers every "scan_file" call with the same audio URI. That URI is what the
 * scan test then expects in the callback. Results come back through the RecordingPage queue under
 * the function name the test passes in, with a JSON string as the first argument.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** HUFNETWORKMEDIA as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMediaBridgeTest {

    /** The media provider's scan call: every scanned file becomes audio item 5. */
    public static class ScanningMediaProvider extends ContentProvider {
        /**
         * Returning true keeps the provider in service.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Only "scan_file" gets an answer; any other method gets an empty Bundle. The URI is put
         * under EXTRA_STREAM and ends in "/5".
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/5"));
            }
            return out;
        }
        /**
         * The remaining operations are not used by these tests and return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private RecordingPage page;
    private NetworkMediaBridge bridge;

    @Before
    public void setUp() throws Exception {
        // Registered under MediaStore.AUTHORITY before launch, so the page's media calls reach
        // this provider.
        Robolectric.setupContentProvider(ScanningMediaProvider.class, MediaStore.AUTHORITY);
        page = RecordingPage.launch();
        bridge = (NetworkMediaBridge) page.getJavaScriptInterface("HUFNETWORKMEDIA");
    }

    @Test
    public void networkStateAndAddresses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts with a connected network, so this is true; once every NetworkInfo is
        // set to DISCONNECTED, both the static check and checkNetWork must report false.
        assertTrue(NetworkMediaBridge.isNetworkAvailable(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertFalse(NetworkMediaBridge.isNetworkAvailable(context));
        assertFalse(bridge.checkNetWork());

        // getLocalIPList returns a JSON array string; it may be empty, and the loop only checks
        // that no entry is an empty string.
        JSONArray addresses = new JSONArray(bridge.getLocalIPList());
        for (int i = 0; i < addresses.length(); i++) {
            assertFalse(addresses.getString(i).isEmpty());
        }
    }

    @Test
    public void mediaScanCallsBack() throws Exception {
        // Sixteen zero bytes are enough, since the fake provider never reads the file.
        File file = new File(page.getFilesDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        // The second argument names the JS function for the result, a JSON object holding path and
        // uri.
        bridge.scanMedia(file.getPath(), "huf.onScanned");
        String[] call = page.next("huf.onScanned");
        assertNotNull(call);
        // call[1] is the first parameter passed to the JS function.
        JSONObject result = new JSONObject(call[1]);
        assertEquals(file.getPath(), result.getString("path"));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/5", result.getString("uri"));
    }

    @Test
    public void httpStatusOfLoopbackUrl() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends a 404 with no body; close ends the exchange.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
            // The ticket "t1" is echoed in the result so the page can match the status to its
            // request.
            bridge.getHTTPStatus("t1", url, "huf.onStatus");
            JSONObject result = new JSONObject(page.next("huf.onStatus")[1]);
            assertEquals("t1", result.getString("ticket"));
            assertEquals(404, result.getInt("statusCode"));
        } finally {
            server.stop(0);
        }
    }
}

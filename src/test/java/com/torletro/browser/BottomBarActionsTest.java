package com.torletro.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.layout.PageType;
import com.torletro.layout.PagesTestSupport;
import com.torletro.layout.PhotoBrowserPage;
import com.torletro.spark.bridge.MediaLibraryBridge;
import com.torletro.spark.download.LoopbackCloud;
import com.torletro.spark.loader.FakeMediaStore;
import com.torletro.widget.DialogController;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/** Bottom bar: download saves the checked items; delete runs on them only after the user confirms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackCloud.Scanner.class)
public class BottomBarActionsTest {
    /**
     * Prefix of the page-side handler names; each call the page receives is read back by its full
     * name through page.next.
     */
    private static final String JS = "huf.PhotoBrowserController";

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void localDeleteAsksThenRunsOnCheckedItems() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FakeMediaStore.install();
        PagesTestSupport app = new PagesTestSupport();
        // The 7 passed here reappears as the suffix of the media-library folder id used for the
        // delete below.
        long id = FakeMediaStore.addVisual(app.page, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "p0", "p0.jpg", 7, "Camera", 1000L);
        // Path of p0's file on disk; the last assert needs the delete to remove it as well as the
        // store row.
        File file = new File(app.page.getFilesDir(), "media/p0.jpg");
        app.vlm.pushView(PageType.PhotoBrowser.getName());
        PagesTestSupport.idle();
        PhotoBrowserPage browser = checkFirstItem(app, file.getPath(), "BottomBarContextMenuPhoto");
        // not cloud-licensed: the context menu shows Play in the upload slot and keeps Upload hidden
        assertEquals(View.VISIBLE, browser.getRootView().findViewById(R.id.btn_play).getVisibility());
        assertEquals(View.GONE, browser.getRootView().findViewById(R.id.btn_upload).getVisibility());

        // the delete button hands the action to the page, which asks the user first
        browser.getRootView().findViewById(R.id.btn_delete).performClick();
        // The click deletes nothing itself; it only forwards "delete" to the page.
        assertArrayEquals(new String[] {JS + ".onBottomBarItemClickListener", "delete"},
                app.page.next(JS + ".onBottomBarItemClickListener"));
        // The page's side is played here: it opens the confirm dialog through the widget bridge,
        // with OK as the first button and Cancel as the second.
        String ask = app.page.getString(R.string.Are_you_sure_you_want_to_delete_this_file_);
        ((DialogController) app.page.getJavaScriptInterface("HUFPALWIDGET")).showDialog("", ask, "true",
                "[{\"text\":\"" + app.page.getString(R.string.OK) + "\"},{\"text\":\""
                        + app.page.getString(R.string.Cancel) + "\"}]");
        PagesTestSupport.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Child 0 of the button row is OK, the first entry of the JSON list, so the page is called
        // back with index "0".
        assertEquals(ask, message(confirm));
        ((ViewGroup) confirm.findViewById(R.id.layoutButtons)).getChildAt(0).performClick();
        assertArrayEquals(new String[] {"huf.pal.onDlgJAVACallback", "0"}, app.page.next("huf.pal.onDlgJAVACallback"));

        // confirmed: the page destroys the checked item in its folder of the media library
        String folder = "id_medialibrary_image_localmedia_7";
        ((MediaLibraryBridge) app.page.getJavaScriptInterface("HUFMEDIALIBRARY"))
                .destroyObject(folder, "[\"" + folder + "_" + id + "\"]", "t", "onDestroyed");
        // The object id is the folder id and the row id joined by "_"; the callback must arrive
        // before the store and the file are checked.
        assertNotNull(app.page.next("onDestroyed"));
        try (Cursor c = app.page.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_id=?", new String[] {String.valueOf(id)}, null)) {
            assertEquals(0, c.getCount());
        }
        assertFalse(file.exists());
    }

    @Test
    public void homeMediaDownloadSavesCheckedItemsServerBytes() throws Exception {
        // the home media server on the network, which serves the photo's bytes
        final byte[] photo = {5, 6, 7, 8};
        // Port 0 lets the system pick a free port, which is read back below to build the item URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p1.jpg", exchange -> {
            // The length is sent up front, so the client receives exactly these four bytes.
            exchange.sendResponseHeaders(200, photo.length);
            exchange.getResponseBody().write(photo);
            exchange.close();
        });
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            PagesTestSupport app = new PagesTestSupport();
            app.vlm.pushView(PageType.PhotoBrowser.getName());
            PagesTestSupport.idle();
            app.vlm.showSidePanel(true);
            PagesTestSupport.idle();
            app.click(PageType.SidePanel, R.id.BtnHomeMedia);
            PhotoBrowserPage browser = checkFirstItem(app, "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/p1.jpg", "BottomBarContextMenuDMS");
            // Saving completes asynchronously, so the file is polled until it exists and holds the
            // server's bytes.
            browser.getRootView().findViewById(R.id.btn_saveto).performClick();
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "p1.jpg");
            LoopbackCloud.waitFor(() -> saved.exists() && Arrays.equals(photo, Files.readAllBytes(saved.toPath())), 20);
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running into later
            // tests.
            server.stop(0);
        }
    }

    /** The browser, switched to its source, with one item added as the page would, checked in edit mode. */
    private static PhotoBrowserPage checkFirstItem(PagesTestSupport app, String filePath, String barStyle) throws Exception {
        PhotoBrowserPage browser = (PhotoBrowserPage) app.page.getJavaScriptInterface("HUFPHOTOBROWSERCONTROLLER");
        browser.setBrowserType("grid");
        browser.setType("photo_file");
        browser.reloadBrowser("1", "true");
        PagesTestSupport.idle();
        // The reload must have asked the page for data before addData answers it.
        assertNotNull(app.page.next(JS + ".endOfDataHandler"));
        browser.addData(true, 0, "{\"filePath\":\"" + filePath + "\",\"type\":\"photo_file\",\"title\":\"p1\"}");
        PagesTestSupport.idle();
        MediaBrowserView grid = ((BrowserView) browser).gridView;
        long end = System.currentTimeMillis() + 5000;
        // The grid fills asynchronously; wait up to 5 s, idling the main looper between tries so
        // posted work can run.
        while (grid.dataRenderer.getMediaItem(0) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            PagesTestSupport.idle();
        }
        browser.toggleEditMode("true");
        browser.setCheckedData("0", "true");
        // barStyle picks which context menu the bottom bar shows, e.g. the one with Play in place
        // of Upload.
        browser.showBottomBar("true", barStyle);
        PagesTestSupport.idle();
        return browser;
    }
}

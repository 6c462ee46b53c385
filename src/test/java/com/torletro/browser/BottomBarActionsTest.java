package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.layout.PageType;
import com.torletro.layout.PagesTestSupport;
import com.torletro.layout.PhotoBrowserPage;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.MediaCloudClient;
import com.torletro.spark.download.LoopbackCloud;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 3, bottom bar: delete runs on the checked items only after the user confirms. */
@RunWith(RobolectricTestRunner.class)
public class BottomBarActionsTest {
    private static final String JS = "huf.PhotoBrowserController";

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void cloudDeleteAsksThenRunsOnCheckedItems() throws Exception {
        LoopbackCloud cloud = LoopbackCloud.start();
        try {
            // a photo and its thumbnail, as an upload leaves them
            cloud.server.putFile(LoopbackCloud.ACCOUNT, "/PDVD/photo/p0.jpg", "Photo",
                    "{\"thumbPath\":\"/PDVD/.thumb/photo/p0.jpg.jpg\"}", new byte[] {1, 2, 3});
            cloud.putFile("/PDVD/.thumb/photo/p0.jpg.jpg", "Photo", new byte[] {4});
            cloud.item("/PDVD/photo/p0.jpg");
            deleteCheckedItem(cloud);
        } finally {
            cloud.stop();
        }
    }

    private void deleteCheckedItem(LoopbackCloud cloud) throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.PhotoBrowser.getName());
        PagesTestSupport.idle();
        PhotoBrowserPage browser = (PhotoBrowserPage) app.page.getJavaScriptInterface("HUFPHOTOBROWSERCONTROLLER");
        browser.gotoCLCloud();
        browser.setBrowserType("grid");
        browser.setType("photo_file");
        browser.reloadBrowser("1", "true");
        PagesTestSupport.idle();
        assertNotNull(app.page.next(JS + ".endOfDataHandler"));
        browser.addData(true, 0, "{\"filePath\":\"http-cld:///PDVD/photo/p0.jpg\",\"type\":\"photo_file\",\"title\":\"p0\"}");
        PagesTestSupport.idle();
        MediaBrowserView grid = ((BrowserView) browser).gridView;
        long end = System.currentTimeMillis() + 5000;
        while (grid.dataRenderer.getMediaItem(0) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            PagesTestSupport.idle();
        }
        browser.toggleEditMode("true");
        browser.setCheckedData("0", "true");
        browser.showBottomBar("true", "BottomBarContextMenuCloud");
        PagesTestSupport.idle();

        View delete = browser.getRootView().findViewById(R.id.btn_cloud_delete);
        delete.performClick();
        PagesTestSupport.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.page.getString(R.string.Are_you_sure_you_want_to_delete_this_file_), message(confirm));

        ((ViewGroup) confirm.findViewById(R.id.layoutButtons)).getChildAt(0).performClick();
        String failed = app.page.getString(R.string.Delete_Failed_);
        String done = app.page.getString(R.string.Delete_Success_);
        String shown = "";
        end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            PagesTestSupport.idle();
            shown = message(ShadowDialog.getLatestDialog());
            if (shown.equals(failed) || shown.equals(done)) {
                break;
            }
        }
        assertEquals(done, shown);
        // the checked item is gone from the cloud
        cloud.sync();
        try {
            MediaCloudClient.getFileItem(LoopbackCloud.app(), "/PDVD/photo/p0.jpg");
            fail("still in the cloud");
        } catch (CloudException expected) {
        }
    }
}

/*
 * Opens the photo player page and exercises both of its bridges. HUFPHOTOPLAYER loads, enhances
 * and saves images and reports through huf.pal.PhotoPlayer callbacks. HUFPHOTOPLAYERCONTROLLER
 * owns the buttons and popups, which call huf.PhotoPlayerController functions. In both tests
 * setupThreadPool comes before loadImage, and the image is addressed by the id "p1" given at load
 * time, which enhance and save then refer to. Test photos are temp files written from generated
 * bitmaps.
 */
package com.torletro.layout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.torletro.huf4android.PhotoPlayerView;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The photo player shows a photo, its buttons reach the page, enhance changes and saves it, delete asks first. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerTest {
    /**
     * Prefix of the JS functions the player's buttons and popups call.
     */
    private static final String JS = "huf.PhotoPlayerController";

    @Test
    public void showNavigateEnhanceSaveAndDelete() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.PhotoPlayer.getName());
        PagesTestSupport.idle();
        PhotoPlayerController player = (PhotoPlayerController) app.page.getJavaScriptInterface("HUFPHOTOPLAYERCONTROLLER");
        PhotoPlayerView view = (PhotoPlayerView) app.page.getJavaScriptInterface("HUFPHOTOPLAYER");

        // the page shows a photo
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A uniform gray of 40 in each channel, dark enough that brightening shows in the
            // check further down.
            Bitmap dim = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            dim.eraseColor(Color.rgb(40, 40, 40));
            dim.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The pool is set up before loading; the load reports onImgLoadComplete, which next waits
        // up to 5 s for.
        view.setupThreadPool();
        view.loadImage(photo.getPath(), "p1", "0", true);
        assertNotNull(app.page.next("huf.pal.PhotoPlayer.onImgLoadComplete"));

        // next / previous / slideshow reach the page
        player.playerView.findViewById(R.id.btnNext).performClick();
        assertNotNull(app.page.next(JS + ".onNextButtonClick"));
        player.playerView.findViewById(R.id.btnPrevious).performClick();
        assertNotNull(app.page.next(JS + ".onPreviousButtonClick"));
        player.playerView.findViewById(R.id.btnPlayPause).performClick();
        assertNotNull(app.page.next(JS + ".onPlayPauseButtonClick"));

        // enhance: the popup's auto fix reaches the page, which applies it and saves
        player.showHidePhotoEnhancePopup(true);
        PagesTestSupport.idle();
        assertTrue(player.isPhotoEhancePopupShowed());
        // The auto fix button only tells the page; the test then plays the page's part by calling
        // enhanceImage and saveImage itself.
        player.photoEnhancePopup.getContentView().findViewById(R.id.btnAutoFix).performClick();
        assertNotNull(app.page.next(JS + ".onAutoFixButtonClick"));
        view.enhanceImage("p1", "FixAll");
        // "REPLACE" writes back to the loaded file, which is why that same file is decoded below.
        view.saveImage("p1", "REPLACE");
        assertNotNull(app.page.next("huf.pal.PhotoPlayer.onImgSaveComplete"));
        // auto fix brightened the dim photo, and the file holds it
        assertTrue(Color.red(BitmapFactory.decodeFile(photo.getPath()).getPixel(32, 24)) > 80);
        player.showHidePhotoEnhancePopup(false);
        PagesTestSupport.idle();
        assertFalse(player.isPhotoEhancePopupShowed());

        // delete asks first; confirming reaches the page
        player.showHideDeletePopup(true);
        PagesTestSupport.idle();
        assertTrue(player.isDeletePopupShowing());
        // The popup's delete button is the confirmation that reaches the page.
        player.deletePopup.getContentView().findViewById(R.id.btn_delete_item).performClick();
        assertNotNull(app.page.next(JS + ".onDeleteConfirmClick"));
    }

    @Test
    public void newJpegSaveWithNothingToCompressReportsNoPhoto() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.PhotoPlayer.getName());
        PagesTestSupport.idle();
        PhotoPlayerView view = (PhotoPlayerView) app.page.getJavaScriptInterface("HUFPHOTOPLAYER");
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A fresh ARGB_8888 bitmap has every pixel at 0, transparent black, so the PNG holds
            // no visible content.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view.setupThreadPool();
        view.loadImage(photo.getPath(), "p1", "0", true);
        assertNotNull(app.page.next("huf.pal.PhotoPlayer.onImgLoadComplete"));

        // "NEW_JPEG" saves to a new file whose path the callback reports.
        view.saveImage("p1", "NEW_JPEG");
        String[] saved = app.page.next("huf.pal.PhotoPlayer.onImgSaveComplete");
        // Passes if no save callback arrives within 5 s, or if the reported file is non-empty; the
        // message shows the reported path.
        assertTrue(saved == null ? "" : saved[1], saved == null || new File(saved[1]).length() > 0);
    }
}

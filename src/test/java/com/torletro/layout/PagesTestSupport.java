package com.torletro.layout;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.torletro.huf4android.RecordingPage;
import com.torletro.spark.download.DownloadService;
import com.torletro.spark.download.LoopbackCloud;
import com.torletro.spark.upload.UploadService;

import org.robolectric.Robolectric;

/** Starts the app's main page (recording its JS calls) and reaches its layout manager. */
public final class PagesTestSupport {
    public final RecordingPage page;
    public final ViewLayoutManager vlm;

    public PagesTestSupport() {
        // the app's transfer services, bound as the system would bind them
        LoopbackCloud.bindable(DownloadService.class);
        LoopbackCloud.bindable(UploadService.class);
        page = Robolectric.buildActivity(RecordingPage.class).setup().get();
        // Lets startup work finish before the layout manager is read.
        idle();
        vlm = (ViewLayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public View view(PageType type) {
        return vlm.getPageView(type);
    }

    /**
     * Clicks and then runs posted work, so callers can check the result right away.
     */
    public void click(PageType type, int id) {
        view(type).findViewById(id).performClick();
        idle();
    }
}

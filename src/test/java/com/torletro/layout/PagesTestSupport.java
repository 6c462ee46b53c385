package com.torletro.layout;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import com.torletro.huf4android.RecordingPage;
import com.torletro.spark.download.DownloadService;
import com.torletro.spark.download.LoopbackCloud;
import com.torletro.spark.upload.UploadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app's main page (recording its JS calls) and reaches its layout manager. */
public final class PagesTestSupport {
    public final RecordingPage page;
    public final ViewLayoutManager vlm;

    public PagesTestSupport() {
        // a device has a battery state and the app's transfer services bound
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // the app's transfer services, bound as the system would bind them
        LoopbackCloud.bindable(DownloadService.class);
        LoopbackCloud.bindable(UploadService.class);
        page = Robolectric.buildActivity(RecordingPage.class).setup().get();
        idle();
        vlm = (ViewLayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public View view(PageType type) {
        return vlm.getPageView(type);
    }

    public void click(PageType type, int id) {
        view(type).findViewById(id).performClick();
        idle();
    }
}

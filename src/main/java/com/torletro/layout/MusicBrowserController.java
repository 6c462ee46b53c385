package com.torletro.layout;

import android.util.Log;

import com.torletro.browser.BrowserView;
import com.torletro.huf4android.HufHost;
import com.torletro.widget.MediaType;
import com.torletro.widget.ModuleConfig;

/**
 * Browser page for music. It reuses BrowserView and only changes the JavaScript controller and
 * media type.
 */
public class MusicBrowserController extends BrowserView {
    private static final String TAG = MusicBrowserController.class.getSimpleName();

    private ModuleConfig topBarSpec = null;

    public MusicBrowserController(HufHost hufHost) {
        // Passes PageType.MusicBrowser so the shared browser base runs in its music mode.
        super(hufHost, PageType.MusicBrowser);
    }

    @Override
    public void activate() {
        Log.v(TAG, "activate");
        super.activate();
    }

    @Override
    public ModuleConfig getTopBarSpec() {
        // Built on first request only; later calls return the same instance, so changes to it
        // persist.
        if (topBarSpec == null) {
            topBarSpec = new ModuleConfig();
            topBarSpec.moduleName = "huf.MusicBrowserController";
        }
        return topBarSpec;
    }

    @Override
    public void gotoCLCloud() {
        super.gotoCLCloud();
        // Runs after the base navigation so the cloud view opens on the albums.
        mediaBar.showCloudMedia(MediaType.Music);
    }
}

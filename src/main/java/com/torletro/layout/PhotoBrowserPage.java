/*
 * A BrowserView page of type PhotoBrowser. activate runs the base activation and then registers
 * uploadListener, and the top bar spec names the huf.PhotoBrowserController script module. Going
 * to the cloud shows photo media in the media bar after the base handling.
 */
package com.torletro.layout;

import android.util.Log;

import com.torletro.browser.BrowserView;
import com.torletro.huf4android.HufHost;
import com.torletro.widget.MediaType;
import com.torletro.widget.ModuleConfig;

public class PhotoBrowserPage extends BrowserView {
    private static final String TAG = PhotoBrowserPage.class.getSimpleName();

    private ModuleConfig             topBarSpec   = null;

    public PhotoBrowserPage(HufHost hufHost) {
        super(hufHost, PageType.PhotoBrowser);
    }

    @Override
    public void activate() {
        Log.v(TAG, "activate");
        super.activate();
        registerListener(uploadListener);
    }

    @Override
    public ModuleConfig getTopBarSpec() {
        // Built on first request and reused on every later call.
        if (topBarSpec == null) {
            topBarSpec = new ModuleConfig();
            topBarSpec.moduleName = "huf.PhotoBrowserController";
        }
        return topBarSpec;
    }

    @Override
    public void gotoCLCloud() {
        super.gotoCLCloud();
        mediaBar.showCloudMedia(MediaType.Photo);
    }

}

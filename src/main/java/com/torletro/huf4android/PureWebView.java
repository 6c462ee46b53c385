/*
 * Makes a WebView the whole content, applies the shared web settings, exposes a WebFeatureBridge
 * to the page as HUFWEBFEATURE, then loads one bundled page chosen by the intent extra. onDestroy
 * undoes this in reverse: it removes the interface, releases the bridge and destroys the view.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.torletro.ads.MediaUriUtil;

/**
 * Shows one of the bundled pages in a plain WebView: the user guide (extra "openwebpage" = 103) or
 * the open-source licences (105).
 */
public class PureWebView extends Activity {

    static final String GUIDE_URL = "file:///android_asset/guide.html";
    static final String LICENSE_URL = "file:///android_asset/licence.html";

    WebView webView = null;
    private WebFeatureBridge feature = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        MediaUriUtil.configureWebSettings(webView.getSettings());
        feature = new WebFeatureBridge(this);
        webView.addJavascriptInterface(feature, "HUFWEBFEATURE");
        setContentView(webView);

        // With no extra, the default is USER_GUIDE_ACTIVITY_REQUEST_CODE. Any value other than
        // LICENSE_PAGE_ACTIVITY_REQUEST_CODE also loads the guide, so an extra of 999 opens
        // GUIDE_URL.
        int page = getIntent().getIntExtra(HufHost.INTENT_OPENWEBPAGE_EXTRA,
                HufHost.USER_GUIDE_ACTIVITY_REQUEST_CODE);
        webView.loadUrl(page == HufHost.LICENSE_PAGE_ACTIVITY_REQUEST_CODE ? LICENSE_URL : GUIDE_URL);
    }

    @Override
    protected void onDestroy() {
        // Setting webView to null after teardown makes a repeated onDestroy skip the release and
        // destroy steps.
        if (webView != null) {
            webView.removeJavascriptInterface("HUFWEBFEATURE");
            feature.release();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}

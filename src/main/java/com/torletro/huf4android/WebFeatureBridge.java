/*
 * Exposes one check to page script, true when either of two integer config resources is nonzero;
 * release has nothing to free.
 */
package com.torletro.huf4android;

import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

/* package */ final class WebFeatureBridge implements JavaScriptBridge
{
    final PureWebView webView;

    WebFeatureBridge(PureWebView webView)
    {
        this.webView = webView;
    }

    @Override
    public final void release()
    {
    }

    @JavascriptInterface
    public final boolean isEnableDTS()
    {
        return App.getInteger(R.integer.CONFIG_ENABLE_DTS_DECODER) != 0 || App.getInteger(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE) != 0;
    }
}

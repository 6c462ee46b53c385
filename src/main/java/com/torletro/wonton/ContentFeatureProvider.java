/*
 * Bridges script requests for a URI's content type to background HEAD requests, then sends each
 * outcome back to a named script function, tagged with the caller's request id.
 */
package com.torletro.wonton;

import android.util.Log;

import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.jsbridge.JsBridge;

public class ContentFeatureProvider implements JavaScriptBridge {
	private static final String tag = ContentFeatureProvider.class
	        .getSimpleName();
	private JsBridge mJsBridge = null;

	public ContentFeatureProvider(JsBridge jsBridge) {
	    this.mJsBridge = jsBridge;
	}

	@Override
	public void release() {
	    this.mJsBridge = null;
	}

	/**
	 * Returns at once with the id as a string; the result arrives later through callback, on the
	 * worker's thread.
	 */
	public String getContentFeature(int id, String URI, String successfulURL,
	        String failURL) {
	    new Thread(new ContentFeatureWorker(this, id, URI, successfulURL, failURL)).start();

	return String.valueOf(id);
	}

	/**
	 * The script function named by url gets two arguments: the request id, then the message.
	 */
	public void callback(String url, int id, String message) {
	    Log.e(tag, "onJSCallback = " + url);
	    String[] args = new String[2];
	    args[0] = String.valueOf(id);
	    args[1] = message;
	    // a worker may finish after release()
	    JsBridge jsBridge = this.mJsBridge;
	    if (jsBridge != null)
	        jsBridge.CallJSFunction(url, args);
	}
}

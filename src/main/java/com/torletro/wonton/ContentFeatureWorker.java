/*
 * Runs one HEAD request for a URI on its own thread and reports to the provider exactly once. A
 * 200 reply carrying a Content-Type header goes to the success URL with the header's value; a 200
 * without that header, any other status, or an exception goes to the fail URL with a descriptive
 * message.
 */
package com.torletro.wonton;

import android.util.Log;

import com.torletro.ads.NetworkHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

class ContentFeatureWorker implements Runnable {
	private static final String tag = ContentFeatureWorker.class.getSimpleName();
	private ContentFeatureProvider mContentFeatureProvider = null;
	private int mFeatureId = 0;
	private String mURI = null;
	private String mSuccessURL = null;
	private String mFailURL = null;
	
	public ContentFeatureWorker(ContentFeatureProvider contentFeatureProvider, int id, String URI, String successfulURL, String failURL) {
		mContentFeatureProvider = contentFeatureProvider;
		mFeatureId = id;
		mURI = URI;
		mSuccessURL = successfulURL;
		mFailURL = failURL;
	}
	
	@Override
	public void run() {
		Log.d(tag, "mURI = " + mURI);
		HttpClient httpClient = NetworkHelper.createClient();
		HttpHead httpHead = new HttpHead(mURI);
		// This header is the DLNA request for content-feature information in the reply.
		httpHead.addHeader("GetContentFeatures.dlna.org", "1");
		
		// Starts as the fail URL; only the 200-with-Content-Type branch switches it to the success
		// URL.
		String url = mFailURL;
		String result = null;
		try {
			HttpResponse myHttpResponse = httpClient.execute(httpHead);
			int responseCode = myHttpResponse.getStatusLine().getStatusCode();
			if(responseCode == HttpStatus.SC_OK) {
				Log.d(tag, "OK");
				for (int i = 0; i < myHttpResponse.getAllHeaders().length; i++) {
					Log.d(tag, "myHttpResponse.getAllHeaders()[i] = " + myHttpResponse.getAllHeaders()[i]);
				}
				if(myHttpResponse.containsHeader("Content-Type")) {
					url = mSuccessURL;
					result = myHttpResponse.getHeaders("Content-Type")[0].toString();
					// The header's string form starts with the 12-character name and a colon, so
					// dropping the first 13 characters leaves what follows the colon.
					result = result.substring(13, result.length());
					Log.d(tag, "message = " + result);
				} else {
					result = "No Content-Type";
					Log.d(tag, "No ContentFeatures.dlna.org");
				}
			} else if(responseCode == HttpStatus.SC_NOT_FOUND) {
				Log.d(tag, "NO FOUND");
				result = myHttpResponse.getStatusLine().toString();
			} else {
				Log.d(tag, "error");
				result = myHttpResponse.getStatusLine().toString();
			}
			mContentFeatureProvider.callback(url, mFeatureId, result);
		} 
		catch (Exception e) {
			Log.e(tag, "[ContentFeatureWorker] Get content feature exception", e);
			mContentFeatureProvider.callback(mFailURL, mFeatureId, e.toString());
		}
	}
}

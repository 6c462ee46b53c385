/*
 * Builds Apache HTTP clients that share one TLS setup, and offers a blocking wrapper around the
 * asynchronous cloud cache lookup. createClient and createClientWithTimeouts both go through
 * createClientWithParams, which registers plain HTTP on port 80 and TLS on 443 through
 * TrustAllSocketFactory, behind a thread-safe connection manager. getCacheFile parks the caller on
 * its own Thread monitor until the cache manager's callback flags completion.
 */
package com.torletro.ads;

import android.content.Context;
import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.cache.CloudCacheManager;
import com.torletro.spark.download.DownloadType;

import java.io.File;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class NetworkHelper {
	private static final String tag = NetworkHelper.class.getSimpleName();
	
	public static HttpClient createClient() {
		return createClientWithParams(new BasicHttpParams());
	}
	
	/**
	 * Both timeouts are in milliseconds, as HttpConnectionParams expects; for example, 5000 and
	 * 30000 allow five seconds to connect and thirty seconds between reads.
	 */
	public static HttpClient createClientWithTimeouts(int iConnectionTimeout, int iSocketTimeout) {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, iConnectionTimeout);
		HttpConnectionParams.setSoTimeout(params, iSocketTimeout);
		
		return createClientWithParams(params);
	}
	
	private static HttpClient createClientWithParams(HttpParams params) {
		try {
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        // Loading with null initializes an empty key store so it can be handed to the
	        // factory's superclass.
	        trustStore.load(null, null);

	        SSLSocketFactory sf = new TrustAllSocketFactory(trustStore);
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
	
	/**
	 * Returns the local cache file for the given resource, blocking the calling thread
	 * until the cache manager has finished fetching it.
	 * @param context Android context
	 * @param url the resource URL
	 * @param type the download type
	 * @return the cache file, or null if it is not available
	 */
	public static File getCacheFile(final Context context, String url, DownloadType type) {
		File cacheFile = null;
		try {
			final Thread waitingThread = Thread.currentThread();
			final AtomicBoolean done = new AtomicBoolean(true); // true for waiting, false for done
			final AtomicReference<File> file = new AtomicReference<File>();
			final CloudCacheManager ccManager = CloudCacheManager.get(context);
			// Either callback first releases the cache manager and then, holding the same monitor
			// the caller waits on, clears done and wakes the caller; onError leaves file empty, so
			// null is returned.
			ccManager.getCacheFile(url, type, new AsyncCallback() {
				@Override
				public void onError(Object result) {
					ccManager.release();
					synchronized(waitingThread) {
						done.set(false);
						// Notify waiting thread to wake up.
						waitingThread.notify();
					}
				}

				@Override
				public void onSuccess(Object result) {
		            file.set((File) result);
					ccManager.release();
					synchronized(waitingThread) {
						done.set(false);
						// Notify waiting thread to wake up.
						waitingThread.notify();
					}
				}
			});

			// The callbacks update done while holding this monitor, so testing it here cannot miss
			// a notify that lands between the test and the wait.
			synchronized(waitingThread) {
				// The callback may already have run before we get here.
				if (done.get()) {
					waitingThread.wait();
				}
			}
			
			cacheFile = file.get();
			// A path that is returned for a file no longer on disk is treated as unavailable.
			if (cacheFile != null && !cacheFile.exists())
				cacheFile = null;
	    } catch (Exception error) {
	    	// An interrupted wait lands here and is reported as a null result.
	    	Log.e(tag, "Get cache file failed: " + url, error);
	    	cacheFile = null;
	    }
		
		return cacheFile;
	}
	
	
}

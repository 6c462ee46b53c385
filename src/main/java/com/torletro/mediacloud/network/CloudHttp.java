/*
 * Sends HTTP requests through one lazily created, shared client and turns each outcome into a
 * CloudResponse. A body that parses as a JSON object becomes a parsed response; a failure while
 * executing the request or parsing its body becomes a CloudException.
 */
package com.torletro.mediacloud.network;

import android.util.Log;

import com.torletro.ads.NetworkHelper;
import com.torletro.mediacloud.CloudException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CloudHttp {
    private static final String TAG = CloudHttp.class.getSimpleName();
    private static HttpClient httpClient = null;

    /**
     * Synchronized so that concurrent first calls create only one client. Later calls reuse it,
     * with the two timeout values fixed at creation.
     */
    private synchronized static HttpClient getHttpClient() {
        if (null == httpClient) {
            httpClient = NetworkHelper.createClientWithTimeouts(10000, 60000);
        }
        return httpClient;
    }

    /**
     * Execute HTTP request.
     *
     * @param request HTTP request
     * @return response
     */
    public static CloudResponse execute(HttpRequest request) {
        HttpUriRequest req = request.createRequest();
        Log.v(TAG, "request: " + req.getURI().toString());
        HttpEntity entity = null;
        CloudResponse response = null;

        try {
            // Failures inside this block, from the network call, reading the body, or a body that
            // is not a JSON object, become an error response instead of propagating.
            HttpResponse httpResponse = getHttpClient().execute(req);
            entity = httpResponse.getEntity();
            response = new CloudResponse(new JSONObject(EntityUtils.toString(entity)));
        } catch (Exception ex) {
            response = new CloudResponse(CloudException.fromException(ex));
        } finally {
            // Consuming the entity in finally releases the body stream even when parsing failed. A
            // failure here is only logged and does not change the response.
            if (null != entity) {
                try {
                    entity.consumeContent();
                } catch (Exception ex) {
                    Log.e(TAG, "Cannot consume HttpEntity", ex);
                }
            }
        }

        Log.v(TAG, "return.");
        return response;
    }
}

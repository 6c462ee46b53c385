/*
 * Builds cloud API requests for Apache HttpClient. Parameters gather through chained addParam
 * calls, and createRequest turns them into an HttpGet with a UTF-8 query string or an HttpPost
 * with a UTF-8 form body.
 */
package com.torletro.mediacloud.network;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A cloud API request: GET sends its parameters in the query string, POST as a form body.
 * A key may be added more than once.
 */
public class HttpRequest {
    private final HttpMethod method;
    private final String url;
    /**
     * Insertion order is kept and duplicate names are not merged, so both copies are sent.
     */
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    private HttpRequest(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
    }

    public static HttpRequest create(HttpMethod method, String url) {
        return new HttpRequest(method, url);
    }

    public final HttpRequest addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
        return this;
    }

    public final HttpRequest addParam(String name, int value) {
        return addParam(name, String.valueOf(value));
    }

    public final HttpRequest addParam(String name, long value) {
        return addParam(name, String.valueOf(value));
    }

    public final HttpUriRequest createRequest() {
        if (method == HttpMethod.GET) {
            if (params.isEmpty())
                return new HttpGet(url);
            // If the URL already has a query, the parameters are joined with '&'. For example,
            // "/api/list?sort=1" with page=2 becomes "/api/list?sort=1&page=2". A value of "a b"
            // is encoded as "a+b".
            return new HttpGet(url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8"));
        }
        HttpPost post = new HttpPost(url);
        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this checked exception is rethrown as an
            // unchecked one.
            throw new IllegalStateException(e);
        }
        return post;
    }
}

package com.torletro.media;

import android.content.Context;
import android.net.Uri;

import java.io.FileDescriptor;
import java.util.Map;

/**
 * One media source as a session receives it: a context and URI with headers, a path or URL, or a
 * file descriptor. For a file URI (or one without a scheme) path is the local path; for other URIs
 * it is the URI string.
 */
final class DataSource {
    final Context context;
    final Uri uri;
    final Map<String, String> headers;
    final String path;
    final FileDescriptor fd;

    DataSource(Context context, Uri uri, Map<String, String> headers) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
        this.fd = null;
        final String scheme = uri != null ? uri.getScheme() : null;
        if (uri == null)
            this.path = null;
        else if (scheme == null || "file".equals(scheme))
            this.path = uri.getPath();
        else
            this.path = uri.toString();
    }

    DataSource(String path) {
        this.context = null;
        this.uri = null;
        this.headers = null;
        this.fd = null;
        this.path = path;
    }

    DataSource(FileDescriptor fd) {
        this.context = null;
        this.uri = null;
        this.headers = null;
        this.fd = fd;
        this.path = null;
    }

    /** A path with no scheme, or a file: URI. */
    boolean isLocalPath() {
        if (path == null)
            return false;
        if (path.startsWith("file://"))
            return true;
        return !path.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*");
    }

    boolean isHTTP() {
        if (path == null)
            return false;
        // Locale.US keeps the lowercasing independent of the device locale.
        final String lower = path.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** DTCP-IP protected content is announced by the DTCP port header. */
    boolean isDTCP() {
        // Only the presence of the header counts; its value is not looked at here.
        return headers != null && headers.containsKey(CLMediaPlayerWrapper.HEADER_DTCP_PORT);
    }
}

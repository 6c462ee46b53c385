/*
 * Groups one upload request's title, token, album id, MIME type and content URI with the owning
 * watcher; the constructor only stores them, and every field except the watcher can be changed
 * later.
 */
package com.torletro.spark.upload;

import android.net.Uri;

final class UploadRequest {
    final AutoUploadWatcher manager;
    public String title;
    public String token;
    public String albumId;
    public String mimeType;
    public Uri contentUri;
    UploadRequest(AutoUploadWatcher manager,
                  String title,
                  String token,
                  String albumId,
                  String mimeType,
                  Uri contentUri)
    {
        this.manager = manager;
        this.title = title;
        this.token = token;
        this.albumId = albumId;
        this.mimeType = mimeType;
        this.contentUri = contentUri;
    }
}

/*
 * Continues an upload once a preceding step succeeds. It makes sure the upload folder exists, then
 * requests upload URLs from the cloud service for the file's size, media type, tags and part
 * layout and returns them to the caller. An error from the preceding step is passed on unchanged.
 * Any failure here is logged and converted to a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.UploadUrls;

final class UploadRequestCallback extends AsyncCallback {
    final CloudManager manager;
    final String path;
    final long fileSize;
    final MediaType mediaType;
    final MediaTags mediaTags;
    final int partCount;
    final long partSize;
    final AsyncCallback callback;

    UploadRequestCallback(CloudManager manager, String path, long fileSize, MediaType mediaType, MediaTags mediaTags, int partCount, long partSize, AsyncCallback callback) {
        this.manager = manager;
        this.path = path;
        this.fileSize = fileSize;
        this.mediaType = mediaType;
        this.mediaTags = mediaTags;
        this.partCount = partCount;
        this.partSize = partSize;
        this.callback = callback;
    }

    @Override
    public final void handleError(Object obj) {
        CloudException cloudException = (CloudException) obj;
        this.callback.onError(cloudException);
    }

    @Override
    public final void handleResult(Object obj) {
        try {
            // ensureUploadFolder runs first; if it throws, no upload is requested and the callback
            // receives the error.
            this.manager.ensureUploadFolder(this.path);
            this.callback.onResult((UploadUrls) CloudClient.getInstance(this.manager.appContext).requestUpload(this.path, this.fileSize, this.mediaType, this.mediaTags, this.partCount, this.partSize).get());
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getUploadRequest failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}

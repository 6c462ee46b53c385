package com.torletro.mediacloud;

import android.content.Context;

import com.torletro.mediacloud.model.FileItem;

/**
 * Blocking access to the cloud items for the download queue.
 */
public final class MediaCloudClient {
    private MediaCloudClient() {
    }

    public static FileItem getFileItem(Context context, String path) throws CloudException {
        // Always syncs first, so the queue sees current metadata.
        return CloudSessionStore.get(context, path, true);
    }
}

package com.torletro.media;

import android.content.Context;

import com.torletro.mediacloud.model.MediaType;

import java.io.File;

/**
 * The local side of cloud items: whether a cloud file also exists on the device.
 */
public final class LocalConfig {
    private LocalConfig() {
    }

    /**
     * The local state of a cloud file: its MediaStore id when the local copy is indexed, 0 when
     * there is no indexed local copy, -1 when the path is not valid.
     */
    public static int syncLocalFile(Context context, MediaType mediaType, String localPath) {
        if (localPath == null || localPath.length() == 0)
            return -1;
        // A missing file or a directory gives 0, not -1.
        if (!new File(localPath).isFile())
            return 0;
        final int id = MediaStoreHelper.getMediaId(context, mediaType, localPath);
        // The MediaStore's -1 for no row folds into 0, so callers only ever see an id, 0 or -1.
        return id > 0 ? id : 0;
    }
}

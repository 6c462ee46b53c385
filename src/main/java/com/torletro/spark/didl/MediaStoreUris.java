/*
 * Constant content URIs for the external audio, video and image media tables.
 */
package com.torletro.spark.didl;

import android.net.Uri;
import android.provider.MediaStore;

public abstract interface MediaStoreUris {

    Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Indexed by media type: 1 audio, 2 video, 3 image; index 0 has no URI.
     */
    Uri[] ALL_URIS = new Uri[]{null, AUDIO_URI, VIDEO_URI, IMAGE_URI};
}

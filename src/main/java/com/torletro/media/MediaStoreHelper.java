package com.torletro.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.mediacloud.model.MediaType;

/**
 * Looks up the MediaStore id of a local media file by its path.
 */
public final class MediaStoreHelper {
    private MediaStoreHelper() {
    }

    /** The MediaStore table holding files of this media type. */
    static Uri getContentUri(MediaType mediaType) {
        if (mediaType == MediaType.Music)
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (mediaType == MediaType.Video)
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if (mediaType == MediaType.Photo)
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Any other media type is searched in the external Files table.
        return MediaStore.Files.getContentUri("external");
    }

    /** The id of the row whose data path is path, or -1 when the MediaStore has none. */
    public static int getMediaId(Context context, MediaType mediaType, String path) {
        return (int) findId(context, getContentUri(mediaType), path);
    }

    static long findId(Context context, Uri contentUri, String path) {
        if (path == null)
            return -1;
        final Cursor cursor = context.getContentResolver().query(contentUri,
                new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
        // A null cursor is treated as no match.
        if (cursor == null)
            return -1;
        try {
            // Only the first matching row is used; further rows with the same path are ignored.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }
}

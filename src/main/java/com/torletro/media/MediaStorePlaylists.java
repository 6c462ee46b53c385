package com.torletro.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaStore playlists for downloaded media. Media type codes: 1 music, 2 video, 3 photo.
 * Playlists live in the MediaStore's audio playlist table, the one the platform keeps.
 */
public final class MediaStorePlaylists {
    private MediaStorePlaylists() {
    }

    public static Uri getContentUri(int mediaType) {
        switch (mediaType) {
            case 1:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case 2:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case 3:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            default:
                throw new IllegalArgumentException("Unknown media type " + mediaType);
        }
    }

    /** The ids, in path order, of the paths the MediaStore knows; null and unknown paths are skipped. */
    public static List<Long> findMediaIds(Context context, Uri contentUri, String[] paths) {
        final List<Long> ids = new ArrayList<Long>();
        if (paths == null)
            return ids;
        for (String path : paths) {
            final long id = MediaStoreHelper.findId(context, contentUri, path);
            if (id >= 0)
                ids.add(id);
        }
        return ids;
    }

    /** The id of the playlist named title, created when there is none; -1 if it cannot be made. */
    public static long getOrCreatePlaylist(Context context, int mediaType, String title) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri playlists = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        final Cursor cursor = resolver.query(playlists, new String[] { MediaStore.Audio.Playlists._ID },
                MediaStore.Audio.Playlists.NAME + "=?", new String[] { title }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return cursor.getLong(0);
            } finally {
                cursor.close();
            }
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, title);
        final Uri created = resolver.insert(playlists, values);
        if (created == null)
            return -1;
        try {
            return Long.parseLong(created.getLastPathSegment());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Appends the media ids to the playlist, after the members it already has. */
    public static void addToPlaylist(Context context, int mediaType, long playlistId, List mediaIds) {
        if (playlistId < 0 || mediaIds == null || mediaIds.isEmpty())
            return;
        final ContentResolver resolver = context.getContentResolver();
        final Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int order = 0;
        final Cursor cursor = resolver.query(members, new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER },
                null, null, null);
        if (cursor != null) {
            try {
                order = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        final ContentValues[] rows = new ContentValues[mediaIds.size()];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = new ContentValues();
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ((Number) mediaIds.get(i)).longValue());
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order + i);
        }
        resolver.bulkInsert(members, rows);
    }
}

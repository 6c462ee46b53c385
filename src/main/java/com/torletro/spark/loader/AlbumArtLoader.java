/*
 * Builds and caches one map, shared by every instance, from each external album's id to a string
 * album-art URI that AlbumArtHelper resolves. The constructor registers a single album-change
 * listener for the process, and that listener calls invalidate, which clears the map and marks it
 * dirty so the next getThumbnailsFromSource call queries the albums table again. The shared map
 * and both flags are read and written only under one static lock.
 */
package com.torletro.spark.loader;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.ads.AlbumArtHelper;
import com.torletro.spark.cache.ChangeListener;
import com.torletro.spark.cache.MediaStoreObserver;

import java.util.HashMap;

public final class AlbumArtLoader extends ThumbnailLoader {
    /**
     * Keyed by boxed album id; null until the first successful load and again after each
     * invalidate.
     */
    private static HashMap albumArtUris = null;
    private static Object lock = new Object();
    private static boolean dirty = true;
    private static boolean registered = false;

    public AlbumArtLoader() {
        super();

        setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        setMediaIdColumn(MediaStore.Audio.Albums._ID);
        setThumbnailColumn(MediaStore.Audio.Albums.ALBUM_ART);

        // The static registered flag, checked under the lock, keeps repeated construction from
        // adding more than one observer.
        synchronized (lock) {
            if (!registered) {
                // Drop the cached album art when a change is reported
                MediaStoreObserver.getInstance().observeAlbums(
                    new ChangeListener() {
                        @Override
                        public final void onChanged() {
                            invalidate();
                        }
                    });

                registered = true;
            }
        }
    }

    protected static void invalidate() {
        synchronized (lock) {
            dirty = true;
            albumArtUris = null;
        }
    }

    @Override
    protected final HashMap getThumbnailsFromSource() {
        synchronized (lock) {

            // While the cache is clean, the same map object is returned without touching the
            // provider.
            if (!dirty) {
                return albumArtUris;
            }

            String[] cols = new String[] {
                    mediaIdColumn, thumbnailColumn
            };

            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, cols, null, null, null);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }

            // A failed or empty query, or a missing column, returns null and leaves dirty set, so
            // the next call retries.
            if (cursor == null) {
                return null;
            }

            int num = cursor.getCount();
            if (num == 0) {
                cursor.close();
                return null;
            }

            int idIndex = cursor.getColumnIndex(mediaIdColumn);
            int thumbnailIndex = cursor.getColumnIndex(thumbnailColumn);

            if (idIndex < 0 || thumbnailIndex < 0) {
                cursor.close();
                return null;
            }

            if (albumArtUris == null) {
                albumArtUris = new HashMap(num);
            }

            for (int i = 0; i < num; ++i) {
                cursor.moveToPosition(i);

                long albumId = cursor.getLong(idIndex);
                // The URI comes from the helper, not from the queried art column, whose index is
                // only checked for presence; an album with no URI still gets an entry.
                Uri albumArtUri = AlbumArtHelper.getAlbumArtUri(resolver,
                                    -1L, albumId);

                if (albumArtUri != null) {
                    albumArtUris.put(albumId, albumArtUri.toString());
                } else {
                    albumArtUris.put(albumId, "");
                }
            }

            cursor.close();
            dirty = false;
            return albumArtUris;
        }
    }
}

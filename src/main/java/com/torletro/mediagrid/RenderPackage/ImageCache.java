/*
 * Holds decoded thumbnails in an LruCache keyed by slot key. Its entry count is capped by the
 * config capacity, with at least 1 entry. setOrientation clears every entry when the orientation
 * value changes. A null key always misses on get and is never stored by put.
 */
package com.torletro.mediagrid.RenderPackage;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.torletro.mediagrid.util.BitmapPool;

/**
 * Decoded thumbnails of the grid, keyed by the slot's key. Cleared when the orientation changes.
 */
public final class ImageCache {
    public final BitmapPool bitmapPool;
    final ImageCacheConfig config;
    private final LruCache<String, Bitmap> bitmaps;
    /**
     * Starts at 0, so the first setOrientation with a nonzero value clears the cache.
     */
    private int orientation;

    public ImageCache(ImageCacheConfig config) {
        this.config = config;
        this.bitmapPool = new BitmapPool(0, 0, Math.max(1, config.capacity));
        this.bitmaps = new LruCache<String, Bitmap>(Math.max(1, config.capacity));
    }

    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            // Thumbnails decoded for the old orientation are dropped all at once.
            bitmaps.evictAll();
        }
    }

    Bitmap get(String key) {
        return key == null ? null : bitmaps.get(key);
    }

    void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            bitmaps.put(key, bitmap);
        }
    }
}

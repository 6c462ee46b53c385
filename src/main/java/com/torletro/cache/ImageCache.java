package com.torletro.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Album artwork decoded for the music lists, kept by path in a shared least-recently-used cache
 * limited by size. A bitmap recycled by its user is not handed out again.
 */
public final class ImageCache {
    private static ImageCache instance;

    private final LruCache<String, Bitmap> cache;

    private ImageCache(int maxBytes) {
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are counted in bytes, so maxBytes limits bitmap memory rather than the
                // number of entries.
                return value.getByteCount();
            }
        };
    }

    /** The cache takes an eighth of the memory the app may use. */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            // An eighth of maxMemory, at least 1 MB and at most Integer.MAX_VALUE; for example a
            // 256 MB heap gives 32 MB.
            long max = Runtime.getRuntime().maxMemory() / 8;
            instance = new ImageCache((int) Math.max(1024 * 1024, Math.min(Integer.MAX_VALUE, max)));
        }
        return instance;
    }

    public Bitmap get(String path) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = cache.get(path);
        // A bitmap recycled by its user is dropped so it is never handed out again.
        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(path);
            return null;
        }
        return bitmap;
    }

    public void put(String path, Bitmap bitmap) {
        if (path != null && bitmap != null && !bitmap.isRecycled()) {
            cache.put(path, bitmap);
        }
    }

    /** Empties the cache. */
    public void release() {
        cache.evictAll();
    }
}

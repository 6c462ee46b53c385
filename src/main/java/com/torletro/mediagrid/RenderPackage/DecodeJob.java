package com.torletro.mediagrid.RenderPackage;

import android.graphics.Bitmap;

import com.torletro.mediagrid.MediaItem;
import com.torletro.mediagrid.Slot;
import com.torletro.mediagrid.util.BackgroundJob;
import com.torletro.mediagrid.util.JobContext;

/**
 * Gets a slot's thumbnail from the {@link ImageCache}, decoding and caching it on a miss.
 */
public final class DecodeJob implements BackgroundJob {
    private final ImageCache cache;
    private final String key;
    private final MediaItem item;
    private final boolean highQuality;

    public DecodeJob(ImageCache cache, String key, Slot slot, boolean highQuality) {
        this.cache = cache;
        // A null slot, or a null or empty key, leaves key null. run then returns null without
        // decoding.
        this.item = slot == null ? null : slot.item;
        // Items may share a caption, so the thumbnail path is part of the cache key.
        this.key = key == null || key.length() == 0 || item == null ? null : key + "\n" + item.thumbnailPath;
        this.highQuality = highQuality;
    }

    @Override
    public Object run(JobContext jobContext) {
        Bitmap bitmap = cache.get(key);
        // A recycled bitmap from the cache counts as a miss and is decoded again.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        if (item == null || key == null || jobContext.isCancelled()) {
            return null;
        }
        bitmap = (Bitmap) item.createThumbnailTask(cache.config.activity, highQuality ? 1 : 2).run(jobContext);
        // A job cancelled while decoding neither caches its bitmap nor returns it.
        if (bitmap != null && !jobContext.isCancelled()) {
            cache.put(key, bitmap);
            return bitmap;
        }
        return null;
    }
}

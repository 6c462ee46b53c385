package com.torletro.mediagrid.RenderPackage;

import android.app.Activity;

/**
 * Settings of an {@link ImageCache}: the activity thumbnails are decoded for, the pooled bitmap
 * size, and how many entries are kept.
 */
public final class ImageCacheConfig {
    final Activity activity;
    final int width;
    final int height;
    final int capacity;

    /**
     * Values are kept as given; ImageCache treats a capacity below 1 as 1.
     */
    public ImageCacheConfig(Activity activity, int width, int height, int capacity) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.capacity = capacity;
    }
}

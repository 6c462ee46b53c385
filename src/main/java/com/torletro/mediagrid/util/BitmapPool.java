package com.torletro.mediagrid.util;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Bitmaps kept for reuse. With fixedSize only bitmaps of width x height are kept.
 */
public final class BitmapPool {
    public final boolean fixedSize;
    public final int width;
    public final int height;
    public final int capacity;
    public final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public BitmapPool(int width, int height, int capacity) {
        // A width or height of 0 or less keeps bitmaps of any size, as with ImageCache's 0 x 0
        // pool.
        this.fixedSize = width > 0 && height > 0;
        this.width = width;
        this.height = height;
        this.capacity = capacity;
    }

    public synchronized void clear() {
        bitmaps.clear();
    }
}

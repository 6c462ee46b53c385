package com.torletro.mediagrid.RenderPackage;

import android.graphics.Bitmap;

/**
 * A slot's bitmap. A cached bitmap belongs to the {@link ImageCache} and is not recycled with the
 * slot.
 */
public final class BitmapRef {
    private Bitmap bitmap;
    private boolean cached;

    public BitmapRef(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void markCached() {
        cached = true;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A cached bitmap is left to the cache. Either way the ref lets go of it, so a second call
     * does nothing.
     */
    public void recycle() {
        if (bitmap != null && !cached) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}

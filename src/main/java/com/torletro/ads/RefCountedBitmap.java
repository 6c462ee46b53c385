/*
 * Shares one Bitmap among holders: acquire counts a holder and returns the bitmap, release
 * uncounts one, and the release that brings the count to zero or below recycles the bitmap and
 * returns true, after which acquire returns null.
 */
package com.torletro.ads;

import android.graphics.Bitmap;

public final class RefCountedBitmap {

    public RefCountedBitmap(Bitmap bitmap)  {
        this.bitmap = bitmap;
    }
    public final Bitmap acquire() {
        if (bitmap==null)
            return null;
        ++refCount;
        return bitmap;
    }
    public final boolean release() {
        if (bitmap!=null) {
            --refCount;
            if (bitmap!=null && refCount<=0) {
                bitmap.recycle();
                bitmap = null;
                return true;
            }
        }
        return false;
    }
    private Bitmap bitmap = null;
    private int refCount = 0;
}

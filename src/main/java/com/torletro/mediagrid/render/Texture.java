/*
 * Wraps a Bitmap that subclasses may replace or clear. draw() scales the whole bitmap into a
 * rectangle and drawRegion() copies a rounded sub-rectangle, both through RenderCanvas, which
 * skips recycled bitmaps.
 */
package com.torletro.mediagrid.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A bitmap the grid draws, scaled into a target rectangle.
 */
public abstract class Texture {
    protected Bitmap bitmap;

    protected Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        // A missing or recycled bitmap reports a size of 1 rather than 0.
        return bitmap == null || bitmap.isRecycled() ? 1 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null || bitmap.isRecycled() ? 1 : bitmap.getHeight();
    }

    public void draw(RenderCanvas canvas, int x, int y, int w, int h) {
        if (bitmap == null || w <= 0 || h <= 0) {
            return;
        }
        canvas.drawBitmap(bitmap, null, new RectF(x, y, x + w, y + h));
    }

    /** Draws the source region of the bitmap into the target rectangle. */
    public void drawRegion(RenderCanvas canvas, RectF source, RectF target) {
        if (bitmap == null) {
            return;
        }
        // Source edges are rounded to whole pixels; for example 10.5 becomes 11 and 10.4 becomes
        // 10.
        Rect src = new Rect(Math.round(source.left), Math.round(source.top),
                Math.round(source.right), Math.round(source.bottom));
        canvas.drawBitmap(bitmap, src, target);
    }
}

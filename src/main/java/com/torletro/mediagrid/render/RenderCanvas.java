package com.torletro.mediagrid.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The grid's drawing surface: a plain {@link Canvas} (the grid draws with Canvas, not GL).
 */
public class RenderCanvas {
    public final Canvas canvas;
    /**
     * Bitmap filtering smooths thumbnails scaled into their cells.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public RenderCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /** Saves the canvas state; the flags are not needed by Canvas and are ignored. */
    public void save(int flags) {
        canvas.save();
    }

    public void restore() {
        canvas.restore();
    }

    public void translate(float x, float y) {
        canvas.translate(x, y);
    }

    void drawBitmap(Bitmap bitmap, Rect src, RectF dst) {
        // Recycled bitmaps are skipped, since Canvas throws when drawing one.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }
}

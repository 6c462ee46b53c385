/*
 * A Canvas-drawn View acts as the grid's GlView. refresh() takes the view size, subtracts the
 * paddings and the top and bottom bars, and lays the content pane out in what is left. onDraw
 * paints only while renderLock is free and no pause or configuration change is flagged. The
 * gesture callbacks look up the pane's RenderLoader on every event, so a pane set later is picked
 * up. Background and watermark wrappers are swapped through hold(), which releases the previous
 * wrapper.
 */
package com.torletro.mediagrid.gl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.ads.RefCountedBitmap;
import com.torletro.mediagrid.RenderPackage.RenderLoader;
import com.torletro.mediagrid.RenderPackage.RenderSurface;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The grid's root view, drawn with Canvas: background, the content pane inside the paddings and
 * top/bottom bars, then the watermark. Taps, long presses and scrolls go to the grid.
 */
public class GlTextureView extends View implements GlView {
    /**
     * Other code takes this lock through lockRender/unlockRender to keep onDraw out while it
     * changes shared state; onDraw itself only tries it.
     */
    private final ReentrantLock renderLock = new ReentrantLock();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestures;
    private BaseLayout contentPane;
    private RefCountedBitmap background;
    private RefCountedBitmap waterMark;
    private Bitmap backgroundBitmap;
    private Bitmap waterMarkBitmap;
    private int padLeft, padTop, padRight, padBottom;
    private int barTop, barBottom;
    private boolean configChanging;
    private boolean paused;

    public GlTextureView(Activity activity) {
        super(activity);
        gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes onTouchEvent report the gesture as
                // handled, so the view keeps receiving its later events and taps, long presses and
                // scrolls can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RenderLoader grid = grid();
                return grid != null && grid.onTap(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                RenderLoader grid = grid();
                if (grid != null) {
                    grid.onLongTap(e.getX(), e.getY());
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                RenderLoader grid = grid();
                if (grid != null) {
                    // dy is the distance since the previous scroll callback and is positive when
                    // the finger moves up; the cast drops fractions, so a 0.7 px step scrolls 0,
                    // and RenderLoader clamps the total to the content.
                    grid.scrollBy((int) dy);
                }
                return true;
            }
        });
    }

    private RenderLoader grid() {
        return contentPane == null ? null : contentPane.getContentView();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
        // Frames are skipped while paused, so one is requested on resume.
        invalidate();
    }

    @Override
    public void lockRender() {
        renderLock.lock();
    }

    @Override
    public void unlockRender() {
        renderLock.unlock();
    }

    @Override
    public void setContentPane(BaseLayout pane) {
        contentPane = pane;
        refresh();
    }

    @Override
    public void setTopBottomHeight(int top, int bottom) {
        barTop = top;
        barBottom = bottom;
        refresh();
    }

    @Override
    public void setBackground(RefCountedBitmap bitmap) {
        // Passing the wrapper already shown skips both the release and the acquire, so its count
        // is not touched twice; a redraw is still posted.
        if (background != bitmap) {
            background = hold(background, bitmap);
            backgroundBitmap = bitmap == null ? null : bitmap.acquire();
        }
        postInvalidate();
    }

    /** The view holds one reference to the bitmap it shows and gives back the old one. */
    private static RefCountedBitmap hold(RefCountedBitmap old, RefCountedBitmap bitmap) {
        if (old != null && old != bitmap) {
            old.release();
        }
        return bitmap;
    }

    @Override
    public void setWaterMark(RefCountedBitmap bitmap) {
        if (waterMark != bitmap) {
            waterMark = hold(waterMark, bitmap);
            waterMarkBitmap = bitmap == null ? null : bitmap.acquire();
        }
        postInvalidate();
    }

    @Override
    public void setOnConfigChangedState(boolean changing) {
        // While set, touches are refused and onDraw paints nothing.
        configChanging = changing;
    }

    @Override
    public void setPaddings(int left, int top, int right, int bottom) {
        // No layout happens here; the new paddings apply at the next refresh().
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
    }

    @Override
    public void refresh() {
        // Before the first measure the width is 0; onSizeChanged calls refresh() again once a size
        // is known.
        if (contentPane != null && getWidth() > 0) {
            // Example: a 1080x1920 view with no paddings and bars of 100 and 150 gives the pane
            // (0, 100, 1080, 1770).
            contentPane.layout(true, padLeft, barTop + padTop, getWidth() - padRight,
                    getHeight() - barBottom - padBottom);
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for the down event means the rest of that gesture is not delivered here.
        if (contentPane == null || configChanging) {
            return false;
        }
        return gestures.onTouchEvent(event);
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap, boolean fill) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Rect dst;
        if (fill) {
            // Filling stretches the bitmap over the whole view, ignoring its aspect ratio.
            dst = new Rect(0, 0, getWidth(), getHeight());
        } else {
            // the watermark sits at the bottom centre of the grid area
            int x = (getWidth() - bitmap.getWidth()) / 2;
            // Example: view 1080x1920, bottom bar 150, watermark 200x80 gives x = 440 and y =
            // 1690, so its lower edge meets the top of the bottom bar.
            int y = getHeight() - barBottom - bitmap.getHeight();
            dst = new Rect(x, y, x + bitmap.getWidth(), y + bitmap.getHeight());
        }
        canvas.drawBitmap(bitmap, null, dst, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paused || configChanging) {
            return;
        }
        // tryLock keeps the UI thread from blocking while another thread holds the lock; the frame
        // is posted again and retried until the lock is free.
        if (!renderLock.tryLock()) {
            postInvalidate();
            return;
        }
        try {
            drawBitmap(canvas, backgroundBitmap, true);
            if (contentPane != null) {
                // Each frame wraps the current canvas in a new RenderSurface.
                contentPane.render(new RenderSurface(canvas));
            }
            drawBitmap(canvas, waterMarkBitmap, false);
        } finally {
            // Unlocking in finally frees the lock even when drawing throws.
            renderLock.unlock();
        }
    }
}

/*
 * Decodes a thumbnail from a slot's MediaItem at the window's sampleSize. Then, on the window's
 * handler thread, it rotates the result by the slot's rotation and publishes it as the slot's
 * tileBitmap. It shares the window's handler message code and pendingCount with CacheDecodeTask,
 * so both kinds of visible load must finish before off-screen slots are started.
 */
package com.torletro.mediagrid;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.torletro.mediagrid.RenderPackage.BitmapRef;
import com.torletro.mediagrid.RenderPackage.LoadTask;
import com.torletro.mediagrid.util.DecodeRequest;
import com.torletro.mediagrid.util.DecodeResult;

final class SlotDecodeTask extends LoadTask implements Renderable {
    final SlidingWindow window;
    private final int slotIndex;
    private MediaItem item;

    public SlotDecodeTask(SlidingWindow window, int index, MediaItem item) {
        this.window = window;
        slotIndex = index;
        this.item = item;
    }

    @Override
    protected final void discardBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    @Override
    protected final DecodeResult createJob(DecodeRequest request) {
        return window.decoder.submit(item.createThumbnailTask(window.activity,
                window.sampleSize), request);
    }

    @Override
    protected final void notifyDone() {
        window.handler.obtainMessage(1, this).sendToTarget();
    }

    @Override
    public final void apply() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return;
        }
        Slot slot = window.slots[slotIndex % window.slots.length];
        // A slot recycled after the request leaves a null cell, and the result is then not used.
        if (slot == null)
            return;

        // postRotate takes degrees, so a rotation of 90 gives a copy with width and height
        // swapped; the source bitmap is recycled after the copy is made.
        if (slot.rotation != 0) {
            int rotation = slot.rotation;
            Matrix scaler = new Matrix();
            scaler.postRotate(rotation);
            Bitmap originBitmap = bitmap;
            originBitmap = Bitmap.createBitmap(originBitmap, 0, 0,
                    originBitmap.getWidth(), originBitmap.getHeight(), scaler, true);
            bitmap.recycle();
            bitmap = originBitmap;
        }
        BitmapRef tileBitmap = new BitmapRef(bitmap);
        slot.tileBitmap = tileBitmap;
        if (window.isVisible(slotIndex)) {
            window.pool.addForeground(tileBitmap);
            if (--window.pendingCount == 0) {
                window.releaseOutside();
            }
            if (window.listener != null) {
                PositionListener listener = window.listener;
            }
        } else {
            window.pool.addBackground(tileBitmap);
        }
    }

}

/*
 * Loads a slot's cached image, keyed by the item's normalized caption, through the window's
 * TileDecoder. When the decode ends, notifyDone posts a what=1 message carrying this task to the
 * window's handler, which calls apply. apply stores the result as the slot's thumbBitmap and puts
 * it in the foreground or background buffer according to whether the slot is visible.
 */
package com.torletro.mediagrid;

import android.graphics.Bitmap;

import com.torletro.mediagrid.RenderPackage.BitmapRef;
import com.torletro.mediagrid.RenderPackage.DecodeJob;
import com.torletro.mediagrid.RenderPackage.LoadTask;
import com.torletro.mediagrid.util.BitmapPool;
import com.torletro.mediagrid.util.DecodeRequest;
import com.torletro.mediagrid.util.DecodeResult;

final class CacheDecodeTask extends LoadTask implements Renderable {
    final SlidingWindow window;
    private final int slotIndex;
    private final String key;

    public CacheDecodeTask(SlidingWindow window, int index, String key) {
        this.window = window;
        slotIndex = index;
        this.key = key;
    }

    @Override
    protected final DecodeResult createJob(DecodeRequest request) {
        // slots is a ring indexed modulo its length: with 10 slots, index 23 uses slots[3].
        Slot slot = window.slots[slotIndex % window.slots.length];
        return window.decoder.submit(new DecodeJob(window.cache, key,
                slot, window.highQuality), request);
    }

    // Returns the bitmap to the cache's pool, or recycles it if the size does not fit.
    @Override
    protected final void discardBitmap(Bitmap bitmap) {
        BitmapPool pool = window.cache.bitmapPool;
        if (bitmap != null) {
            if (pool.fixedSize && (bitmap.getWidth() != pool.width || bitmap.getHeight() != pool.height)) {
                bitmap.recycle();
            } else {
                synchronized (pool) {
                    // When the list is at capacity the oldest entry, at index 0, is removed first,
                    // so the size never exceeds capacity.
                    if (pool.bitmaps.size() >= pool.capacity) {
                        pool.bitmaps.remove(0);
                    }
                    pool.bitmaps.add(bitmap);
                }
            }
        }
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

        // The slot is read again here because its ring cell may have been recycled to null or
        // reused since the job started.
        Slot slot = window.slots[slotIndex % window.slots.length];
        BitmapRef tileBitmap = new BitmapRef(bitmap);
        tileBitmap.markCached();

        if (slot != null) {
            slot.thumbBitmap = tileBitmap;
        }

        if (window.isVisible(slotIndex)) {
            window.pool.addForeground(tileBitmap);
            // pendingCount was set by updateSlotCounts; the last visible load to finish lets
            // releaseOutside start the off-screen loads.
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

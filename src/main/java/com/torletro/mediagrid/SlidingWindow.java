/*
 * Tracks load state for a moving range of media items in a fixed ring of Slot objects, with index
 * i living in slots[i % slots.length]. Each slot has a preview task that decodes from the item and
 * a cache task keyed by its caption. Visible slots load first: pendingCount counts their
 * unfinished tasks, and until it reaches zero the rest of the cached range is paused. After that
 * the rest is started, nearest first. Finished tasks post to handler, which calls apply on its
 * thread; data source notices are ignored unless active.
 */
package com.torletro.mediagrid;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.torletro.mediagrid.RenderPackage.BitmapBuffer;
import com.torletro.mediagrid.RenderPackage.ImageCache;
import com.torletro.mediagrid.RenderPackage.ImageCacheConfig;
import com.torletro.mediagrid.RenderPackage.LoadTask;
import com.torletro.mediagrid.RenderPackage.RenderContext;
import com.torletro.mediagrid.RenderPackage.RenderHandler;
import com.torletro.mediagrid.util.Checks;
import com.torletro.mediagrid.util.TileDecoder;

public final class SlidingWindow implements MediaAdapterListener {
    PositionListener listener;

    /**
     * Passed to each item's thumbnail task; highQuality goes into each cache DecodeJob.
     */
    public int sampleSize = 1;
    public boolean highQuality = false;

    final MediaWindowAdapter dataSource;
    final RenderHandler handler;
    final Slot[] slots;

    final Activity activity;
    public final TileDecoder decoder;
    public final ImageCache cache;
    /**
     * Thumbnails for the renderer: visible ones go to the foreground, and cached ones outside the
     * view go to the background.
     */
    final BitmapBuffer pool;
    int orientation;

    int totalCount = 0;

    // [visibleStart, visibleEnd) is the visible range; [firstIndex, endIndex)
    // is the cached range placed around it, at most slots.length long.
    int firstIndex = 0; // The first index of the cached range.
    int endIndex = 0; // One more than the last index of the cached range.

    int visibleStart = 0;
    int visibleEnd = 0;

    /**
     * Visible slot tasks still loading; set by updateSlotCounts and decremented by each task's
     * apply.
     */
    int pendingCount = 0;

    boolean active = false;

    public SlidingWindow(Activity activity, RenderContext context,
            MediaWindowAdapter source, ImageCacheConfig config, int cacheSize) {
        // Registering here routes the source's size and item notices to onSizeChanged and
        // onItemLoaded.
        source.listener = this;
        this.activity = activity;
        this.dataSource = source;
        this.slots = new Slot[cacheSize];
        this.totalCount = source.size;
        this.decoder = new TileDecoder();
        this.cache = new ImageCache(config);
        this.pool = new BitmapBuffer(context);
        this.handler = new RenderHandler(context) {
            @Override
            public void handleMessage(Message message) {
                // Only what 1 is expected, posted by the tasks' notifyDone with themselves as obj.
                Checks.assertTrue(message.what == 1);
                Renderable request = (Renderable) message.obj;
                request.apply();
            }
        };
    }

    public boolean isVisible(int index) {
        return index >= visibleStart && index < visibleEnd;
    }

    final void releaseOutside() {
        // Walks outward from both visible edges, nearest first. gap is the wider margin, and
        // releaseSlot skips indices past the narrower one. Cached [38, 48) with visible [40, 46)
        // starts 46, 39, 47, then 38.
        int gap = Math.max(endIndex - visibleEnd, visibleStart - firstIndex);
        for (int i = 0; i < gap; i++) {
            releaseSlot(visibleEnd + i);
            releaseSlot(visibleStart - 1 - i);
        }
    }

    /**
     * Calls startLoad on both of the slot's tasks; indices outside the cached range and empty
     * cells are skipped.
     */
    private void releaseSlot(int index) {
        if (index < firstIndex || index >= endIndex)
            return;
        Slot slot = slots[index % slots.length];
        if (slot == null)
            return;
        if (slot.previewTask != null)
            slot.previewTask.startLoad();
        if (slot.decodeTask != null)
            slot.decodeTask.startLoad();
    }

    private void pauseSlot(int index) {
        if (index < firstIndex || index >= endIndex)
            return;
        Slot slot = slots[index % slots.length];
        if (slot == null)
            return;
        if (slot.previewTask != null)
            slot.previewTask.pauseLoad();
        if (slot.decodeTask != null)
            slot.decodeTask.pauseLoad();
    }

    /**
     * There is no range check, so the index must be in the cached range, or the modulo clears a
     * slot that belongs to another index.
     */
    final void recycleSlot(int index) {
        Slot slot = slots[index % slots.length];
        if (slot == null)
            return;
        if (slot.previewTask != null) {
            slot.previewTask.recycle();
        }
        if (slot.decodeTask != null) {
            slot.decodeTask.recycle();
        }
        if (slot.thumbBitmap != null) {
            slot.thumbBitmap.recycle();
        }
        slots[index % slots.length] = null;
    }

    private void bindSlot(Slot slot, int index) {
        if (slot == null)
            return;

        MediaItem item = dataSource.getItem(index);
        slot.item = item;
        String caption = item == null ? "" : Checks.normalize(item.getCaption());
        slot.rotation = item == null ? 0 : item.getType();

        // The cache task is rebuilt only when the key changes, so an unchanged caption keeps its
        // loaded thumbBitmap; the preview task is always rebuilt. A missing item gets rotation 0
        // and no new tasks.
        if (!Checks.isEqual(slot.key, caption)) {
            slot.key = caption;
            if (slot.decodeTask != null) {
                slot.decodeTask.recycle();
                slot.decodeTask = null;
                slot.thumbBitmap = null;
            }

            if (item != null) {
                slot.decodeTask = new CacheDecodeTask(this, index, caption);
            }
        }

        if (slot.previewTask != null) {
            slot.previewTask.recycle();
            slot.previewTask = null;
            slot.tileBitmap = null;
        }

        if (item != null) {
            slot.previewTask = new SlotDecodeTask(this, index, slot.item);
        }
    }

    final void createSlot(int index) {
        Slot slot = new Slot();
        bindSlot(slot, index);
        // Overwrites whatever held this ring cell, so callers recycle the old occupant first.
        slots[index % slots.length] = slot;
    }

    /**
     * Starts the task and reports whether it is still loading; a missing task counts as done.
     */
    private static boolean finishTask(LoadTask task) {
        if (task == null) {
            return false;
        }

        task.startLoad();
        return task.isLoading();
    }

    private void unloadTile(int index) {
        if (index < firstIndex || index >= endIndex)
            return;
        Slot slot = slots[index % slots.length];
        if (slot == null || slot.thumbBitmap == null) {
            return;
        }
        pool.addBackground(slot.thumbBitmap);
    }

    /**
     * Rebuilds the buffer from thumbBitmaps only. Visible ones go to the foreground, then the rest
     * of the cached range goes to the background in the same nearest-first order as
     * releaseOutside.
     */
    final void refreshTiles() {
        if (!active) {
            return;
        }

        pool.clear();
        for (int i = visibleStart; i < visibleEnd; ++i) {
            Slot slot = slots[i % slots.length];
            if (slot != null && slot.thumbBitmap != null) {
                pool.addForeground(slot.thumbBitmap);
            }
        }

        int gap = Math.max(endIndex - visibleEnd, visibleStart - firstIndex);
        for (int i = 0; i < gap; i++) {
            unloadTile(visibleEnd + i);
            unloadTile(visibleStart - i - 1);
        }
    }

    /**
     * Starts both tasks of each visible slot and counts those still loading. With none left, the
     * off-screen slots start at once; otherwise they are paused until the last visible apply
     * brings pendingCount to zero.
     */
    final void updateSlotCounts() {
        pendingCount = 0;
        for (int i = visibleStart; i < visibleEnd; ++i) {
            Slot slot = slots[i % slots.length];
            if (slot == null) {
                continue;
            }

            if (finishTask(slot.previewTask)) {
                ++pendingCount;
            }
            if (finishTask(slot.decodeTask)) {
                ++pendingCount;
            }
        }

        if (pendingCount == 0) {
            releaseOutside();
        } else {
            int gap = Math.max(endIndex - visibleEnd, visibleStart - firstIndex);
            for (int i = 0; i < gap; i++) {
                pauseSlot(visibleEnd + i);
                pauseSlot(visibleStart - 1 - i);
            }
        }
    }

    @Override
    public final void onSizeChanged(int size) {
        if (!active) {
            return;
        }

        // The listener resizes the loader first; then the cached and visible ends are clipped to
        // the new size, while their starts are left as they are.
        totalCount = size;
        if (listener != null) {
            listener.onPositionChanged(totalCount);
        }

        if (endIndex > totalCount)
            endIndex = totalCount;
        if (visibleEnd > totalCount)
            visibleEnd = totalCount;
    }

    @Override
    public final void onItemLoaded(int index) {
        if (!active) {
            return;
        }

        if (index >= firstIndex && index < endIndex) {
            Slot slot = slots[index % slots.length];
            if (slot == null) {
                return;
            }

            // Rebinding picks up the new item, then loads are recounted and tiles rebuilt; indices
            // outside the cached range are only logged.
            bindSlot(slot, index);
            updateSlotCounts();
            refreshTiles();
            if (listener != null && isVisible(index)) {
                PositionListener listener = this.listener;
            }
        } else {
            Log.w("CLMediaDataRenderSlidingWindow", String.format(
                    "invalid update: %s is outside (%s, %s)", index, firstIndex, endIndex));
        }
    }

    public final void stop() {
        // Cleared first so that late size and item notices are ignored; then the buffer, every
        // cached slot and the cache's bitmap pool are released.
        active = false;
        pool.clear();
        for (int i = firstIndex, n = endIndex; i < n; ++i) {
            recycleSlot(i);
        }
        ImageCache cache = this.cache;
        if (cache.bitmapPool != null) {
            cache.bitmapPool.clear();
        }
    }
}

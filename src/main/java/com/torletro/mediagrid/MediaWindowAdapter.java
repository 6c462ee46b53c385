/*
 * Holds the items loaded so far for a grid, keyed by position, and tracks which positions are on
 * screen (the window) and which should be loaded (the content range). A ReloadTask thread fills
 * items from the MediaDataController, and this class wakes it through notifyDirty when the
 * controller reports a change or the window moves far enough. Reads and writes of items use lock,
 * which the reload thread also takes, and the listener hears only about loads inside the window.
 * release stops the thread and detaches from the controller, after which getItem returns null and
 * setActiveWindow does nothing.
 */
package com.torletro.mediagrid;

import android.util.Log;
import android.util.SparseArray;

import com.torletro.mediagrid.util.Utils;

public final class MediaWindowAdapter implements ContentDirtyListener {
    final MediaDataController controller;
    final SparseArray<MediaItem> items = new SparseArray<>();
    MediaAdapterListener listener;
    /**
     * Guards items; the reload thread holds it while storing an item.
     */
    final Object lock = new Object();
    private int  windowStart = 0;
    int  windowEnd = 0;
    int  contentStart = 0;
    int  contentEnd = 0;
    boolean released = false;
    /**
     * While true, the reload thread's next request starts at index 0 instead of after the items
     * already held.
     */
    boolean needsReload = true;

    ReloadTask reloadTask;

    /**
     * Total item count as last copied from the controller by the reload thread; 0 makes
     * setActiveWindow return early.
     */
    public int size = 0;

    public MediaWindowAdapter(MediaDataController parent) {
        this.controller = Utils.checkNotNull(parent);
    }

    /**
     * reloadTask is nulled after terminate so later onContentDirty calls do nothing.
     */
    public final void release() {
        this.released = true;
        if (this.reloadTask != null) {
            Log.d("CLMediaDataRenderAdapter", "ReloadTask terminate");
            this.reloadTask.terminate();
            this.reloadTask = null;
        }
        if (this.controller != null) {
            this.controller.dirtyListener = null;
        }
    }

    /**
     * Returns null after release or when no item is stored at position yet.
     */
    public final MediaItem getItem(int position) {
        if (this.released) {
            return null;
        }
        if (position < this.windowStart && position >= this.windowEnd) {
            throw new IllegalArgumentException(String.format("%s not in (%s, %s)", position, this.windowStart, this.windowEnd));
        }
        synchronized (this.lock) {
            return this.items.get(position);
        }
    }

    /**
     * Ignored after release, while size is 0, when the range is unchanged, and when start is after
     * end or end is past size.
     */
    public final void setActiveWindow(int start, int end) {
        if (!this.released && this.size != 0) {
            if (start != this.windowStart || end != this.windowEnd) {
                Log.d("CLMediaDataRenderAdapter", "setActiveWindow " + start + " " + end + " " + this.items.size() + " " + this.size);
                int size;
                int start2;
                int end2;
                if (start <= end && end - start <= this.size && end <= this.size) {
                    size = 1;
                } else {
                    size = 0;
                }
                if (size != 0) {
                    this.windowStart = start;
                    this.windowEnd = end;
                    size = this.size;
                    if (start != end) {
                        // start2 centres a window of size items on the middle of the range: size
                        // 100 and window 10..30 give 20 - 50 = -30 before clamping, and end2 is
                        // capped at size.
                        start2 = (start + end) / 2 - (size / 2);
                        start2 = Utils.clamp(start2, 0, Math.max(0, this.size - size));
                        end2 = Math.min(start2 + size, this.size);
                        // Reloading is requested only when the visible range leaves the content
                        // range or the content start would move by more than 4, so small scrolls
                        // do not wake the thread.
                        if (this.contentStart > start
                                || this.contentEnd < end
                                || Math.abs(start2 - this.contentStart) > 4) {
                            if (!this.released && (start2 != this.contentStart
                                    || end2 != this.contentEnd)) {
                                this.contentStart = start2;
                                this.contentEnd = end2;
                                Log.d("CLMediaDataRenderAdapter", "ReloadTask setContentWindow notifyDirty " + start2 + " " + end2);
                                this.reloadTask.notifyDirty();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onContentDirty() {
        if (this.reloadTask != null) {
            this.reloadTask.notifyDirty();
        }
    }

    /**
     * Holding lock keeps the reload thread from storing an item mid-clear; afterwards it sees size
     * 0 and drops its item, and needsReload makes the next load start again at 0.
     */
    public final void clearAll() {
        synchronized (this.lock) {
            Log.i("CLMediaDataRenderAdapter", "clearAll");
            for (int i = 0; i < this.items.size(); ++i) {
                synchronized (this.lock) {
                    this.items.put(i, null);
                }
            }
            this.items.clear();
            this.needsReload = true;
            this.size = 0;
        }
    }

    /**
     * The listener is called with lock held, on the caller's thread, so the reload thread cannot
     * store an item until it returns.
     */
    public final void putItem(int position, MediaItem item) {
        synchronized (this.lock) {
            this.items.put(position, item);
            this.notifyItemLoaded(position);
        }
    }

    /**
     * Only positions in [windowStart, windowEnd) reach the listener.
     */
    protected final void notifyItemLoaded(int pos) {
        if (this.listener != null) {
            if (pos >= this.windowStart) {
                if (pos < this.windowEnd) {
                    this.listener.onItemLoaded(pos);
                }
            }
        }
    }
}

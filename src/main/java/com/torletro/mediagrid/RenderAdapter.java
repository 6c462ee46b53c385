/*
 * Wires one media grid together: a CellRenderer and RenderLoader built from the template, a
 * MediaWindowAdapter over the controller, and a SlidingWindow whose slot count is
 * template.opacity. The loader calls back into this adapter as its RenderSink to report
 * orientation and visible range and to draw each slot. Those calls move the window's cached range
 * and restart decoding. The window decodes nothing and taps reach no callback until resume has
 * run; pause stops loading and recycles every slot.
 */
package com.torletro.mediagrid;

import android.app.Activity;
import android.util.Log;

import com.torletro.mediagrid.RenderPackage.ImageCacheConfig;
import com.torletro.mediagrid.RenderPackage.RenderContext;
import com.torletro.mediagrid.RenderPackage.RenderLoader;
import com.torletro.mediagrid.RenderPackage.RenderSink;
import com.torletro.mediagrid.RenderPackage.RenderSurface;
import com.torletro.mediagrid.util.Checks;

import java.util.ArrayList;

/**
 * Connects a {@link RenderLoader} with a {@link SlidingWindow} of slots.
 * <p>
 * {@link #pause} releases the loaded data and {@link #resume} reloads it.
 * The list returned by {@link #getLoadedSlots} can change at any time and so
 * must be accessed while holding {@link #lock}. {@link #isLoaded} and
 * {@link #countReady} take the lock themselves, so they are convenient if we
 * just need the information of a single slot.
 * 
 */
public final class RenderAdapter implements RenderSink {
    private Activity activity = null;
    public RenderLoader loader = null;

    private RenderContext config = null;

    public MediaWindowAdapter dataSource = null;
    public SlidingWindow window = null;
    public CellRenderer slotRenderer = null;

    public RenderCallback callback = null;
    /** Draws the slots' captions; set by the {@link MediaDataRenderer}. */
    public LabelLayer labelLayer = null;

    /**
     * Slot indexes as boxed Integers; drawSlot reads both lists to pick the loading and ready
     * states.
     */
    public ArrayList loadedSlots = new ArrayList();
    public ArrayList readySlots = new ArrayList();
    /**
     * Index of the pressed slot, which is drawn highlighted, or -1 when there is none.
     */
    private int currentSlot = -1;
    public boolean useFastPath = false;
    /**
     * True from the end of resume until pause; AdapterListener ignores taps and position notices
     * while it is false.
     */
    boolean reloading = false;
    public boolean enabled = true;
    public Object lock = new Object();

    public RenderAdapter(Activity activity,
            MediaDataController controller, RenderContext config,
            ItemTemplate template, ImageCacheConfig cachePool) {
        this.activity = activity;
        this.config = config;
        slotRenderer = new CellRenderer(activity, template);
        loader = new RenderLoader(this.activity, config, template);

        RenderLoader l = loader;
        l.sink = this;
        // Registering as sink pushes the layout's orientation and visible range straight back
        // here, but window is still null at this point, so both calls do nothing.
        if (l.sink != null) {
            RenderSink sink = l.sink;
            int orientation = l.layout.orientation;
            sink.setOrientation(orientation);
            l.sink.setVisibleRange(l.layout.visibleStart, l.layout.visibleEnd);
        }

        dataSource = new MediaWindowAdapter(controller);
        MediaWindowAdapter source = dataSource;
        int cacheSize = template.opacity;
        if (loader != null) {
            if (window != null) {
                window.listener = null;
                window = null;
                loader.setSize(0, false);
            }
            if (source != null) {
                // The new window reports later size changes through AdapterPositionListener, and
                // the loader is sized to its current item count.
                window = new SlidingWindow(this.activity, this.config, source, cachePool, cacheSize);
                window.listener = new AdapterPositionListener(this, (byte) 0);
                loader.setSize(window.totalCount, true);
            }
        }
        if (loader != null)
            loader.slotListener = new AdapterListener(this, (byte) 0);
    }

    /**
     * The lock is released on return, so callers that iterate the list must hold lock themselves.
     */
    public final ArrayList getLoadedSlots() {
        synchronized (lock) {
            return loadedSlots;
        }
    }

    /**
     * Redraws only when the value changes and a loader exists; a tap sets the index and a timer
     * thread resets it to -1.
     */
    public final void setCurrentSlot(int slot) {
        if (currentSlot != slot) {
            if (loader != null) {
                currentSlot = slot;
                loader.invalidate();
            }
        }
    }

    public final boolean isLoaded(int slot) {
        synchronized (lock) {
            return loadedSlots.contains(slot);
        }
    }

    public final int countReady() {
        if (loader == null) {
            return 0;
        } else {
            synchronized (lock) {
                return readySlots.size();
            }
        }
    }

    /**
     * Draw a single slot(and MediaDataItem) on the canvas
     */
    @Override
    public final int drawSlot(RenderSurface surface, int slot, int x, int y) {
        SlidingWindow w = window;
        Slot slotObj;
        // An index outside the visible range is logged and drawn with a null slot.
        if (!w.isVisible(slot)) {
            Log.w("CLMediaDataRenderSlidingWindow",
                    "invalid slot:" + slot + " outsides ("
                            + w.visibleStart + ", " + w.visibleEnd
                            + ")");
            slotObj = null;
        } else {
            slotObj = window.slots[slot % w.slots.length];
        }
        boolean isLoading = loadedSlots.contains(slot);
        boolean isReady = readySlots.contains(slot);
        boolean isPressed = currentSlot == slot;
        // A ready slot never uses the fast path; other slots follow useFastPath.
        boolean isFastUsed = isReady ? false : useFastPath;

        return slotRenderer.draw(CellContent.of(slotObj, labelLayer, x), surface, x, y, isFastUsed,
                isLoading, isPressed);
    }

    public final void pause() {
        if (dataSource != null && window != null) {
            // Clearing reloading first stops taps from being reported; window.stop then recycles
            // every slot and clears both bitmap buffers.
            reloading = false;
            dataSource.release();
            window.stop();
            slotRenderer.reset();
        }
    }

    public final void resume() {
        if (dataSource != null) {
            slotRenderer.refresh();

            MediaWindowAdapter s = dataSource;

            // Re-registers the data source with the controller and starts a fresh ReloadTask
            // before the window is refilled.
            s.released = false;
            if (s.controller != null) {
                s.controller.dirtyListener = s;
            }
            Log.d("CLMediaDataRenderAdapter", "ReloadTask start");
            s.reloadTask = new ReloadTask(s, (byte) 0);
            s.reloadTask.start();

            SlidingWindow w = window;

            w.active = true;

            // Every index of the cached range gets a new slot, as after stop these cells are null;
            // updateSlotCounts then starts the visible loads.
            for (int i = w.firstIndex, n = w.endIndex; i < n; ++i) {
                w.createSlot(i);
            }

            w.updateSlotCounts();

            reloading = true;
        }
    }

    @Override
    public final void setVisibleRange(int start, int end) {
        if (window != null) {
            SlidingWindow win = window;

            // The visible range must be ordered, no wider than the ring and within the item count.
            if (start > end || end - start > win.slots.length || end > win.totalCount) {
                Checks.fail("start = %s, end = %s, length = %s, size = %s",
                        start, end, win.slots.length, win.totalCount);
            }

            Slot[] slots = win.slots;

            win.visibleStart = start;
            win.visibleEnd = end;

            // Centers the cached range on the visible midpoint, clamped to the data. With 10 slots
            // and 100 items, visible [40, 46) gives [38, 48). Visible [95, 100) gives a start of
            // 92, which is clamped to [90, 100). With only 6 items the range is [0, 6).
            start = Checks.clamp((start + end) / 2 - slots.length / 2, 0,
                    Math.max(0, win.totalCount - slots.length));
            end = Math.min(start + slots.length, win.totalCount);

            if (start != win.firstIndex || end != win.endIndex) {
                // When the old and new ranges overlap, only the indices leaving are recycled and
                // only those entering are created. Recycling must come first because a leaving and
                // an entering index can share a ring cell: moving from [38, 48) to [40, 50),
                // indices 38 and 48 both use slots[8].
                if (start < win.endIndex && win.firstIndex < end) {
                    for (int i = win.firstIndex; i < start; ++i) {
                        win.recycleSlot(i);
                    }

                    for (int i = end, n = win.endIndex; i < n; ++i) {
                        win.recycleSlot(i);
                    }

                    // The data source gets the new range before any slot is created, as createSlot
                    // reads items from it.
                    win.dataSource.setActiveWindow(start, end);

                    for (int i = start, n = win.firstIndex; i < n; ++i) {
                        win.createSlot(i);
                    }

                    for (int i = win.endIndex; i < end; ++i) {
                        win.createSlot(i);
                    }
                } else {
                    for (int i = win.firstIndex, n = win.endIndex; i < n; ++i) {
                        win.recycleSlot(i);
                    }
                    win.dataSource.setActiveWindow(start, end);
                    for (int i = start; i < end; ++i) {
                        win.createSlot(i);
                    }
                }

                win.firstIndex = start;
                win.endIndex = end;
            }

            // Before resume only the bounds move; tiles and loads are refreshed once the window is
            // active.
            if (win.active) {
                win.refreshTiles();
                win.updateSlotCounts();
            }
        }
    }

    @Override
    public final void setOrientation(int orientation) {
        if (window != null) {
            SlidingWindow w = window;
            // On a real change, every active slot's cache decode is dropped along with its
            // thumbnail and re-requested for the new orientation.
            if (w.orientation != orientation) {
                w.orientation = orientation;
                w.cache.setOrientation(w.orientation);
                if (w.active) {
                    for (int i = w.firstIndex, n = w.endIndex; i < n; ++i) {
                        Slot slot = w.slots[i % w.slots.length];
                        if (slot.decodeTask != null) {
                            slot.decodeTask.recycle();
                            slot.decodeTask = null;
                            slot.thumbBitmap = null;
                        }
                        if (slot.item != null) {
                            slot.decodeTask = new CacheDecodeTask(w, i, slot.key);
                        }
                    }
                    w.updateSlotCounts();
                    w.refreshTiles();
                }
            }
            // onRefresh fires whenever a window exists, even if the orientation did not change.
            if (callback != null)
                callback.onRefresh();
        }
    }

    @Override
    public final void notifyReady() {
        if (callback != null)
            callback.onUpdate();
    }

    public final MediaItem getItem(int index) {
        return dataSource == null ? null : dataSource.getItem(index);
    }

}

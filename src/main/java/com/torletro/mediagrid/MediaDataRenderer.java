package com.torletro.mediagrid;

import android.app.Activity;

import com.torletro.mediagrid.RenderPackage.ImageCacheConfig;
import com.torletro.mediagrid.RenderPackage.RenderContext;
import com.torletro.mediagrid.RenderPackage.RenderLoader;
import com.torletro.mediagrid.gl.GlView;

import java.util.ArrayList;

/**
 * The media grid of a browser: the grid view (RenderLoader) fed by a {@link RenderAdapter}, the
 * label layer, and the slots that are checked (edit mode) or disabled. Taps reach the listener as
 * slot indices.
 */
public final class MediaDataRenderer implements RenderCallback {
    public RenderLoader grid;
    public MediaGridListener listener;
    public final Object lock;
    /** Checked slot indices; shared with the adapter, which draws them checked. */
    public final ArrayList checkedSlots;
    /** Slot indices that cannot be selected. */
    public final ArrayList disabledSlots;
    public boolean editMode;
    public boolean dataEnabled = true;
    public MediaWindowAdapter windowAdapter;
    public LabelLayer labelLayer;
    public CellRenderer slotRenderer;

    private final RenderAdapter adapter;

    public MediaDataRenderer(Activity activity, MediaDataController controller, GlView view,
            ItemTemplate slotSpec, ItemGeometry labelSpec) {
        RenderContext context = new RenderContext(view);
        // The last argument is never below 1. An opacity of 0 or less passes 1.
        ImageCacheConfig cacheConfig = new ImageCacheConfig(activity, 0, 0, Math.max(1, slotSpec.opacity));
        adapter = new RenderAdapter(activity, controller, context, slotSpec, cacheConfig);
        adapter.callback = this;
        grid = adapter.loader;
        grid.owner = this;
        grid.setSlotSpec(slotSpec);
        // The adapter's own lock, so both sides guard the slot lists with the same monitor.
        lock = adapter.lock;
        // These lists are the adapter's own lists, not copies. Changes made on either side show on
        // both, and access goes through lock.
        checkedSlots = adapter.loadedSlots;
        disabledSlots = adapter.readySlots;
        windowAdapter = adapter.dataSource;
        slotRenderer = adapter.slotRenderer;
        labelLayer = new LabelLayer(labelSpec);
        adapter.labelLayer = labelLayer;
    }

    /** Hands the edit mode and data switch to the adapter before a frame or a tap. */
    public void syncState() {
        // Fields set on this object reach the adapter only when syncState runs. editMode drives
        // the adapter's fast path.
        adapter.useFastPath = editMode;
        adapter.enabled = dataEnabled;
        adapter.labelLayer = labelLayer;
    }

    public void pause() {
        adapter.pause();
    }

    public void resume() {
        adapter.resume();
    }

    public boolean isChecked(int index) {
        synchronized (lock) {
            // The list holds Integer indices, so the index is boxed before the lookup.
            return checkedSlots.contains(Integer.valueOf(index));
        }
    }

    public ArrayList getCheckedIds() {
        synchronized (lock) {
            // A copy taken under the lock, so callers can iterate it without holding lock.
            return new ArrayList(checkedSlots);
        }
    }

    public int getDisabledCount() {
        synchronized (lock) {
            return disabledSlots.size();
        }
    }

    public MediaItem getMediaItem(int index) {
        return adapter.getItem(index);
    }

    /** A long press on a slot. */
    public void onSlotLongPressed(int index) {
        // Ignored with no listener or while data is disabled, just like taps.
        if (listener != null && dataEnabled) {
            listener.onRowLongClick(index);
        }
    }

    @Override
    public void onUpdate() {
        if (listener != null) {
            listener.onItemCountChanged();
        }
    }

    /** A tap on a slot (after its pressed state was drawn). */
    @Override
    public void onSlotTapped(int index) {
        if (listener != null && dataEnabled) {
            listener.onRowClick(index);
        }
    }

    @Override
    public void onRefresh() {
        if (listener != null) {
            listener.onLayoutChanged();
        }
    }

    @Override
    public void onSlotChanged(int current) {
    }
}

package com.torletro.mediagrid;

/**
 * A {@link RenderAdapter} callback.
 */
public interface RenderCallback {
    /**
     * When any MediaData changed.
     */
    void onUpdate();

    /**
     * When the slot of the index is tapped.
     */
    void onSlotTapped(int index);

    /**
     * When MediaData moved.
     */
    void onRefresh();

    /**
     * When current approaching MediaData of the index.
     */
    void onSlotChanged(int current);
}

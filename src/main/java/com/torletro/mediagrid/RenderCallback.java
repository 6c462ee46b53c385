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
     * When MediaData of the index changed.
     */
    void onSlotUpdate(int index);

    /**
     * When MediaData moved.
     */
    void onRefresh();

    /**
     * When current approaching MediaData of the index.
     */
    void onSlotChanged(int current);
}

package com.torletro.mediagrid.RenderPackage;

/**
 * Told by the {@link RenderLoader} when a slot is tapped and when the first visible slot changes.
 */
public interface SlotListener {
    void onRequest(int index);

    /**
     * Gets the first visible slot index, only when it changes.
     */
    void onPosition(int index);
}

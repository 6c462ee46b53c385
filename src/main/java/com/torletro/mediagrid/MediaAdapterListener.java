/*
 * Receives size changes and per-index load events for items inside the active window.
 */
package com.torletro.mediagrid;

public interface MediaAdapterListener {
    void onSizeChanged(final int size);

    void onItemLoaded(final int index);
}

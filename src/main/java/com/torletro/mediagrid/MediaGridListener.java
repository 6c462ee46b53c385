package com.torletro.mediagrid;

/**
 * Told by the {@link MediaDataRenderer} about taps on slots and changes of the item count or
 * layout.
 */
public interface MediaGridListener {
    /**
     * The index is a slot index, and taps arrive only while data is enabled.
     */
    void onRowClick(int index);

    void onRowLongClick(int index);

    void onItemCountChanged();

    void onLayoutChanged();
}

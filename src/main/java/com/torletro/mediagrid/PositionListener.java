package com.torletro.mediagrid;

/**
 * Listens for size changes of a {@link com.torletro.mediagrid.SlidingWindow}.
 * 
 */
public interface PositionListener {
    /**
     * Notify this MediaData size changed.
     * 
     * @param size the length of total MediaData elements.
     */
    void onPositionChanged(int size);
}

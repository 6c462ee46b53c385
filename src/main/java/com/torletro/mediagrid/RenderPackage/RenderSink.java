package com.torletro.mediagrid.RenderPackage;

/**
 * What the {@link RenderLoader} draws through: it draws each visible slot and hears the visible
 * range and orientation.
 */
public interface RenderSink {
    /** Draws slot index into a cell of width x height at the surface's origin. */
    int drawSlot(RenderSurface surface, int index, int width, int height);

    /**
     * end is exclusive, and start equals end when nothing is visible. RenderLoader logs an
     * AssertionError thrown here instead of passing it on.
     */
    void setVisibleRange(int start, int end);

    void setOrientation(int orientation);

    /** The item count changed and the layout was redone. */
    void notifyReady();
}

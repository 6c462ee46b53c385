package com.torletro.mediagrid.RenderPackage;

import java.util.ArrayList;

/**
 * The bitmaps ready to draw: visible ones (foreground) and the rest of the cached range
 * (background). A new foreground bitmap asks for a redraw.
 */
public final class BitmapBuffer {
    private final RenderContext context;
    private final ArrayList<BitmapRef> foreground = new ArrayList<BitmapRef>();
    private final ArrayList<BitmapRef> background = new ArrayList<BitmapRef>();

    public BitmapBuffer(RenderContext context) {
        this.context = context;
    }

    /**
     * A bitmap sits in at most one list: moving it here takes it out of the background, and adding
     * it twice keeps one entry.
     */
    public synchronized void addForeground(BitmapRef ref) {
        background.remove(ref);
        if (!foreground.contains(ref)) {
            foreground.add(ref);
        }
        // The redraw is asked for even when the bitmap was already in the foreground.
        context.requestRender();
    }

    /**
     * Unlike addForeground, this asks for no redraw.
     */
    public synchronized void addBackground(BitmapRef ref) {
        foreground.remove(ref);
        if (!background.contains(ref)) {
            background.add(ref);
        }
    }

    public synchronized void clear() {
        foreground.clear();
        background.clear();
    }
}

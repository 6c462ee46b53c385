package com.torletro.mediagrid;

import com.torletro.mediagrid.RenderPackage.BitmapRef;
import com.torletro.mediagrid.RenderPackage.LoadTask;

/**
 * The state information of an element of
 * {@link com.torletro.mediagrid.SlidingWindow#slots} array.
 * 
 */
public final class Slot {
    /**
     * Null when the data source has no item for the index.
     */
    public MediaItem item;
    
    /**
     * Degrees handed to Matrix.postRotate. 0 means no rotation.
     */
    public int rotation;

    /**
     * A key identify this requested cache.
     */
    public String key;

    /**
     * A {@link LoadTask} that provides {@link #tileBitmap}.
     */
    LoadTask previewTask;

    /**
     * A {@link LoadTask} that provides {@link #thumbBitmap}.
     */
    LoadTask decodeTask;

    /**
     * A {@link BitmapRef} wrapped result of {@link #previewTask}
     */
    public BitmapRef tileBitmap;

    /**
     * A {@link BitmapRef} wrapped result of {@link #decodeTask}
     */
    public BitmapRef thumbBitmap;
}

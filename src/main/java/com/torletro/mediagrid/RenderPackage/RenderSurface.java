package com.torletro.mediagrid.RenderPackage;

import android.graphics.Canvas;

import com.torletro.mediagrid.render.RenderCanvas;

/**
 * The canvas a frame of the grid is drawn on.
 */
public final class RenderSurface extends RenderCanvas {
    /**
     * onDraw wraps each frame's canvas in a new one; none is kept between frames.
     */
    public RenderSurface(Canvas canvas) {
        super(canvas);
    }
}

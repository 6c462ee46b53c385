package com.torletro.mediagrid.gl;

import android.app.Activity;

/**
 * The grid's root view on devices before API 14; it draws the same way as {@link GlTextureView}.
 */
public final class GlSurfaceView extends GlTextureView {
    /**
     * Adds nothing to GlTextureView; both draw with Canvas.
     */
    public GlSurfaceView(Activity activity) {
        super(activity);
    }
}

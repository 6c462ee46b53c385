package com.torletro.media.video;

import android.opengl.GLSurfaceView;

/**
 * A GL renderer that is also told, on the GL thread, when its surface is going away.
 */
interface SurfaceAwareRenderer extends GLSurfaceView.Renderer {
    /**
     * Reached through SurfaceDestroyedRunnable, which skips the call while the view holds no
     * renderer.
     */
    void onSurfaceDestroyed();
}

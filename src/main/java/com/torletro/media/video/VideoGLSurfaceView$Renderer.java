package com.torletro.media.video;

import android.opengl.GLSurfaceView;

/**
 * A GL renderer that is also told, on the GL thread, when its surface is going away.
 */
interface VideoGLSurfaceView$Renderer extends GLSurfaceView.Renderer {
    void onSurfaceDestroyed();
}

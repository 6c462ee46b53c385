package com.torletro.media.video;

/**
 * Queued on the GL thread to tell the view's renderer that the EGL surface is going away.
 */
final class SurfaceDestroyedRunnable implements Runnable {
    private final VideoGLSurfaceView mView;

    SurfaceDestroyedRunnable(VideoGLSurfaceView view) {
        mView = view;
    }

    @Override
    public void run() {
        // The renderer is read when run, not at construction, so whatever is set by then is used.
        final SurfaceAwareRenderer renderer = mView.mRenderer;
        if (renderer != null)
            renderer.onSurfaceDestroyed();
    }
}

/*
 * A GLSurfaceView that, for a SurfaceAwareRenderer, installs itself as the GL renderer and
 * forwards the create, change and draw callbacks. It tracks whether the EGL surface exists, and
 * when the surface is destroyed or the view is paused it queues a destroyed notification onto the
 * GL thread before the superclass tears things down. Any other renderer is passed straight to
 * GLSurfaceView and gets no such notification.
 */
package com.torletro.media.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class VideoGLSurfaceView extends GLSurfaceView
 implements GLSurfaceView.Renderer {

    SurfaceAwareRenderer mRenderer;
    /**
     * One runnable is built at construction and reused for every notification.
     */
    private final Runnable mNotifyRunnable = new SurfaceDestroyedRunnable(this);
    /**
     * Set on the GL thread in onSurfaceCreated and cleared on the caller's thread, so both
     * accesses are guarded by this.
     */
    private boolean mEGLHasSurface;

    public VideoGLSurfaceView(Context context) {
        super(context);
    }

    public VideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setRenderer(Renderer renderer) {
        // Own renderers are wrapped so that surface destruction can be reported to them
        if (renderer instanceof SurfaceAwareRenderer) {
            mRenderer = (SurfaceAwareRenderer)renderer;
            super.setRenderer(this);
        } else {
            mRenderer = null;
            super.setRenderer(renderer);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // The notification is queued before the superclass handles the destruction.
        notifySurfaceBeingDestroyed();
        super.surfaceDestroyed(holder);
    }

    @Override
    public final void onPause() {
        notifySurfaceBeingDestroyed();
        super.onPause();
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        synchronized(this) {
            mEGLHasSurface = true;
        }
        if (mRenderer != null) {
            mRenderer.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        if (mRenderer != null) {
            mRenderer.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        if (mRenderer != null) {
            mRenderer.onDrawFrame(gl);
        }
    }

    /**
     * The test-and-clear under the lock means one surface lifetime gives at most one notification;
     * for example, surfaceDestroyed followed by onPause queues it only once.
     */
    private void notifySurfaceBeingDestroyed() {
        synchronized(this) {
            if (mEGLHasSurface) {
                mEGLHasSurface = false;
            } else {
                return;
            }
        }
        if (mRenderer != null) {
            queueEvent(mNotifyRunnable);
        }
    }

}

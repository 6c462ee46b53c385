/*
 * Connects decoded video frames to a display target and keeps a subtitle overlay renderer in step
 * with them. Each render() call records the frame time and moves the overlay to that time before
 * the codec buffer is handed to the current video renderer. setRenderMode chooses between the
 * view's GL renderer and a native renderer, and the view itself is set up on the main thread,
 * blocking the caller when needed. The display target is an attached view or, when no view is
 * attached, a surface or surface holder set directly. release() clears the last frame to black and
 * tears down renderers, listeners and handlers.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.CLMediaCodec;
import com.torletro.media.CLTimedTextRenderer;
import com.torletro.media.OnFormatChangedListener;
import com.torletro.media.utility.CLUtility;
import com.torletro.media.utility.CompletionRunnable;
import com.torletro.media.utility.DeviceInfo;

import java.nio.ByteBuffer;

public final class VideoPresenter implements OnFormatChangedListener {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_GL_DRAW_OVERLAY = false && DEBUG;

    private static final String TAG = "VideoPresenter";

    private CLVideoView mVideoView;
    private SurfaceHolder mSurfaceHolder;
    private Surface     mSurface;
    private Looper      mLooper;  // thread of rendering

    private VideoRenderer mVideoRenderer;
    private final VideoOverlayRenderer mVideoOverlayRenderer;
    private boolean mDirectRenderOverlays;

    private final Handler        mMainThreadHandler;    // for updating video view
    private Handler              mVideoThreadHandler;
    private final BufferHolder.Pool  mBufferPool;

    /**
     * Volatile because it is written on the decoding thread and read by getCurrentPosition on
     * other threads; Long.MIN_VALUE means no frame has been rendered since construction or
     * release.
     */
    private volatile long mPresentationTimeUs = Long.MIN_VALUE;

    public final CLVideoView getVideoView() {
        return mVideoView;
    }

    public final void setVideoView(CLVideoView videoView) {
        mVideoView = videoView;
        mSurfaceHolder = null;
        mSurface = null;

        if (mVideoView != null) {
            mVideoView.getOverlayView().setRenderer(mVideoOverlayRenderer);
        }
    }

    public final Surface getSurface() {
        final SurfaceHolder surfaceHolder = getSurfaceHolder();
        // A holder's surface takes precedence over a surface set directly.
        return surfaceHolder != null ? surfaceHolder.getSurface() : mSurface;
    }

    public final SurfaceHolder getSurfaceHolder() {
        return mVideoView != null ? mVideoView.getSurfaceHolder() : mSurfaceHolder;
    }

    public final long getCurrentPosition() {
        return mPresentationTimeUs;
    }

    @Override
    public final void onFormatChanged(MediaFormat format) {
        // Assumes setRenderMode has already run, because mVideoRenderer is used without a null
        // check.
        mVideoRenderer.onFormatChanged(format);
    }

    public final void render(CLMediaCodec codec, ByteBuffer buffer, int index, long presentationTimeUs) {
        // initialize message looper of the rendering thread
        final Looper looper = Looper.myLooper();
        // The first call, and any call from a different thread, rebuilds the video thread handler
        // on that thread's looper.
        if (looper != mLooper)
            setLooper(looper);

        mPresentationTimeUs = presentationTimeUs;
        // The overlay is moved to the frame's time before the frame is handed over, so the overlay
        // image matches that frame.
        mVideoOverlayRenderer.setRenderAtTime(presentationTimeUs);

        // The cast holds because the pool is built for CodecBufferHolder.
        final CodecBufferHolder holder = (CodecBufferHolder)mBufferPool.obtain();
        holder.setBuffer(codec, buffer, index);
        mVideoRenderer.render(holder);
    }

    private static boolean isGLBroken() {
        return "omap".equals(DeviceInfo.SOC_FAMILY);
    }

    public final void setRenderMode(CLVideoView.RenderMode renderMode) {
        Log.v(TAG, "setRenderMode " + renderMode);
        mDirectRenderOverlays = false;

        if (mVideoView == null) {
            Log.v(TAG, "CLVideoView is not avaliable, forcing NATIVE rendering mode.");
            // Without a view there is no GL renderer to use, so only native rendering is possible.
            renderMode = CLVideoView.RenderMode.NATIVE;
        }
        if (renderMode.isUsingGL() && isGLBroken()) {
            Log.w(TAG, "This device does not work well with OpenGL rendering, forcing NATIVE rendering mode");
            renderMode = CLVideoView.RenderMode.NATIVE;
        }
        if (!renderMode.isUsingGL()) {
            mDirectRenderOverlays = false;
        }

        setupVideoView(renderMode);
        // The old renderer is reset before it is replaced, so it lets go of its buffers.
        if (mVideoRenderer != null)
            mVideoRenderer.reset();

        if (renderMode.isUsingGL()) {
            mVideoRenderer = mVideoView.getVideoRenderer();
            if (mDirectRenderOverlays)
                mVideoOverlayRenderer.addOnUpdatedListener((VideoOverlayRenderer.OnUpdatedListener)mVideoRenderer);
        } else {
            mVideoRenderer = VideoRendererNative.getInstance();
        }
    }

    final void setupVideoView(final CLVideoView.RenderMode renderMode) {
        if (mVideoView == null)
            return;
        // Work on the view must run on the main thread, so other threads post this same call there
        // and block until it finishes.
        if (!CLUtility.isMainThread()) {
            final CompletionRunnable task = new CompletionRunnable() {
                @Override
                public void execute() {
                    setupVideoView(renderMode);
                }
            };
            if (mMainThreadHandler.post(task)) {
                // Waits up to 5000 ms; a timeout or a failed post throws and leaves the view mode
                // unchanged from this caller's view.
                if (task.waitForCompletion(5000))
                    return;
                else
                    throw new IllegalThreadStateException("Call setupVideoView() at main thread take unexpected long time!");
            } else
                throw new IllegalThreadStateException("Cannot post task to main thread.");
        }

        mVideoView.setRenderMode(renderMode);
        // The overlay view skips drawing only when overlays are drawn directly by a GL renderer.
        mVideoView.getOverlayView().setWillNotDraw(mDirectRenderOverlays && renderMode.isUsingGL());  // optimize non-overlay mode
    }

    public final void clear() {
        if (mVideoRenderer != null)  // set last frame to black
            mVideoRenderer.clear(Color.BLACK);
    }

    public final void release() {
        // clear last frame
        Log.v(TAG, "release");
        clear();
        if (mVideoRenderer != null) {
            // Unregisters the renderer as an overlay listener before it is reset and dropped.
            if (mDirectRenderOverlays)
                mVideoOverlayRenderer.removeOnUpdatedListener((VideoOverlayRenderer.OnUpdatedListener)mVideoRenderer);
            mVideoRenderer.reset();
            mVideoRenderer = null;
        }
        if (mVideoView != null)
            mVideoView.getOverlayView().setRenderer(null);
        mVideoOverlayRenderer.release();
        // Pending main-thread work is dropped, so posted view setup from before the release does
        // not run.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        releaseVideoThreadHandler();
        // Resetting the position lets getCurrentPosition report that nothing has been rendered.
        mPresentationTimeUs = Long.MIN_VALUE;
    }

    public final CLTimedTextRenderer getTimedTextRenderer()
    {
        return mVideoOverlayRenderer;
    }

    public final Bitmap captureFrame() {
        // Returns null when the current renderer cannot capture frames, or when there is none.
        return mVideoRenderer instanceof FrameCatcher ? ((FrameCatcher)mVideoRenderer).captureFrame() : null;
    }

    private void setLooper(Looper looper) {
        releaseVideoThreadHandler();
        mLooper = looper;
        if (mLooper != null) {
            mVideoThreadHandler = new Handler(mLooper, new VideoThreadHandler(this));
        }
    }

    private void releaseVideoThreadHandler() {
        if (mVideoThreadHandler != null) {
            mVideoThreadHandler.removeCallbacksAndMessages(null);
            mVideoThreadHandler = null;
        }
    }

    @Deprecated
    public final void setSurface(Surface surface) {
        // A surface set directly is ignored while a view is attached, and it replaces any holder
        // set earlier.
        if (mVideoView == null) {
            mSurfaceHolder = null;
            mSurface = surface;
        }
    }

    public final void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        // Ignored while a view is attached; setting a holder clears any surface set directly.
        if (mVideoView == null) {
            mSurfaceHolder = surfaceHolder;
            mSurface = null;
        }
    }

    public VideoPresenter() {
        mVideoOverlayRenderer = new VideoOverlayRenderer();
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mBufferPool = BufferHolder.Pool.of(CodecBufferHolder.class);
    }

    /**
     * Static, so it holds the presenter only through its explicit field.
     */
    private static final class VideoThreadHandler implements Handler.Callback {
        private final VideoPresenter mPresenter;

        VideoThreadHandler(VideoPresenter presenter) {
            mPresenter = presenter;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false leaves every message to the Handler's own handleMessage.
            return false;
        }
    }
}

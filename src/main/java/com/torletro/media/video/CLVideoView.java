package com.torletro.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.torletro.media.InternalCLVideoView;

/**
 * The video view of the player: a surface for the decoded picture, fitted to the video's aspect
 * ratio, with the subtitle overlay view on top. The overlay covers the whole view when stretched,
 * otherwise just the picture.
 */
public class CLVideoView extends FrameLayout {

    public enum RenderMode {
        /** The decoder renders straight into the view's surface. */
        NATIVE(false),
        /** Frames go through an external GL texture. */
        EGL_IMAGE_EXTERNAL(true);

        private final boolean mUsingGL;

        RenderMode(boolean usingGL) {
            mUsingGL = usingGL;
        }

        public boolean isUsingGL() {
            return mUsingGL;
        }
    }

    private final SurfaceView mSurfaceView;
    private final VideoOverlayView mOverlayView;
    private RenderMode mRenderMode = RenderMode.NATIVE;
    private volatile boolean mSurfaceCreated;
    private boolean mOverlayStretched = true;
    private int mVideoWidth, mVideoHeight;

    private final InternalCLVideoView mInternals = new InternalCLVideoView() {
        @Override
        public SurfaceHolder getSurfaceHolder() {
            return CLVideoView.this.getSurfaceHolder();
        }

        @Override
        public void setRenderMode(RenderMode renderMode) {
            CLVideoView.this.setRenderMode(renderMode);
        }

        @Override
        public boolean isSurfaceCreated() {
            return mSurfaceCreated;
        }
    };

    public CLVideoView(Context context) {
        this(context, null);
    }

    public CLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mOverlayView = new VideoOverlayView(context);
        addView(mSurfaceView);
        addView(mOverlayView);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceCreated = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceCreated = false;
            }
        });
    }

    public final InternalCLVideoView asInternals() {
        return mInternals;
    }

    public final VideoOverlayView getOverlayView() {
        return mOverlayView;
    }

    public final SurfaceHolder getHolder() {
        return getSurfaceHolder();
    }

    public final SurfaceHolder getSurfaceHolder() {
        return mSurfaceView.getHolder();
    }

    public final void setRenderMode(RenderMode renderMode) {
        mRenderMode = renderMode;
    }

    /**
     * The renderer for the current mode. The decoder is always configured with this view's
     * surface, so frames are shown by releasing them into it.
     */
    final VideoRenderer getVideoRenderer() {
        return VideoRendererNative.getInstance();
    }

    public final void setVideoSize(int width, int height) {
        if (width != mVideoWidth || height != mVideoHeight) {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        }
    }

    public final void setOverlayStretched(boolean stretched) {
        if (stretched != mOverlayStretched) {
            mOverlayStretched = stretched;
            requestLayout();
        }
    }

    public final void setOverlayStyle(VideoOverlayStyle style) {
        mOverlayView.setStyle(style);
    }

    /** The surface follows the window by itself; nothing to resume. */
    public void onResume() {
    }

    public void onPause() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int w = right - left, h = bottom - top;
        int pw = w, ph = h;
        if (mVideoWidth > 0 && mVideoHeight > 0 && w > 0 && h > 0) {
            if ((long) mVideoWidth * h > (long) w * mVideoHeight) {
                ph = (int) ((long) w * mVideoHeight / mVideoWidth);
            } else {
                pw = (int) ((long) h * mVideoWidth / mVideoHeight);
            }
        }
        final int pl = (w - pw) / 2, pt = (h - ph) / 2;
        mSurfaceView.layout(pl, pt, pl + pw, pt + ph);
        if (mOverlayStretched)
            mOverlayView.layout(0, 0, w, h);
        else
            mOverlayView.layout(pl, pt, pl + pw, pt + ph);
    }
}

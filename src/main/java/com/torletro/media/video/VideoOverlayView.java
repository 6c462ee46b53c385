/*
 * Draws subtitle overlays from a VideoOverlayRenderer on top of the video. setRenderer attaches a
 * renderer, hands it the current style and the view size, and registers this view as its update
 * listener. Each update posts an invalidate, and onDraw lets the renderer paint the canvas before
 * telling the OnDrawnListener. bind builds a fresh renderer for a player and returns a player
 * adapter. While started, that adapter polls the player's position every 100 ms on the main looper
 * to time the renderer.
 */
package com.torletro.media.video;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.CLTimedTextRenderer;
import com.torletro.media.InternalVideoOverlayPlayer;

/**
 * The transparent view over the video on which the overlay renderer draws the subtitles. It
 * redraws whenever the renderer reports new overlays.
 */
public final class VideoOverlayView extends View implements VideoOverlayRenderer.OnUpdatedListener {

    /**
     * Called after each draw in which a renderer actually painted; it is not called when no
     * renderer is attached or the view has no size.
     */
    public interface OnDrawnListener {
        void OnDrawn(VideoOverlayView view);
    }

    /** How often a bound player's position is read, in milliseconds. */
    private static final long OVERLAY_PLAYER_INTERVAL_MS = 100;

    private VideoOverlayRenderer mRenderer;
    /**
     * Kept on the view so a renderer attached later through setRenderer receives the same style.
     */
    private VideoOverlayStyle mStyle = VideoOverlayStyle.DEFAULT_STYLE;
    private OnDrawnListener mOnDrawnListener;

    public VideoOverlayView(Context context) {
        super(context);
    }

    public VideoOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The deprecated listener-based subtitles are not drawn by this view. */
    public boolean isLegacyRendering() {
        return false;
    }

    public void setOnDrawnListener(OnDrawnListener listener) {
        mOnDrawnListener = listener;
    }

    VideoOverlayStyle getStyle() {
        return mStyle;
    }

    void setStyle(VideoOverlayStyle style) {
        mStyle = style;
        if (mRenderer != null)
            mRenderer.setStyle(style);
        postInvalidate();
    }

    /** Attaches the renderer that draws on this view; null detaches the current one. */
    void setRenderer(VideoOverlayRenderer renderer) {
        // Returning on the same renderer keeps the view from registering itself as a listener
        // twice.
        if (mRenderer == renderer)
            return;
        // Unregistering from the old renderer stops its updates from invalidating this view.
        if (mRenderer != null)
            mRenderer.removeOnUpdatedListener(this);
        mRenderer = renderer;
        if (mRenderer != null) {
            mRenderer.setStyle(mStyle);
            // Before layout the size is still 0, so it is not sent here; onSizeChanged sends it
            // once the view is measured.
            if (getWidth() > 0 && getHeight() > 0)
                mRenderer.setImageSize(getWidth(), getHeight());
            mRenderer.addOnUpdatedListener(this);
        }
        postInvalidate();
    }

    /**
     * Gives a player without a subtitle renderer of its own one that draws here, timed by the
     * player's position while started.
     */
    public InternalVideoOverlayPlayer bind(final CLMediaPlayerWrapper player) {
        // Each bind attaches its own new renderer, which replaces the one attached before.
        final VideoOverlayRenderer renderer = new VideoOverlayRenderer();
        setRenderer(renderer);
        return new InternalVideoOverlayPlayer() {
            private final Handler mHandler = new Handler(Looper.getMainLooper());
            private final Runnable mTick = new Runnable() {
                @Override
                public void run() {
                    // The position is multiplied by 1000 before it reaches the renderer, so 2500
                    // becomes 2500000.
                    renderer.setRenderAtTime(player.getCurrentPosition() * 1000L);
                    // The tick reposts itself, so polling goes on until stop or release removes
                    // it.
                    mHandler.postDelayed(this, OVERLAY_PLAYER_INTERVAL_MS);
                }
            };

            @Override
            public CLTimedTextRenderer getTimedTextRenderer() {
                return renderer;
            }

            @Override
            public void start() {
                // Removing the pending tick first means calling start twice still leaves only one
                // polling chain.
                mHandler.removeCallbacks(mTick);
                mHandler.post(mTick);
            }

            @Override
            public void stop() {
                mHandler.removeCallbacks(mTick);
            }

            @Override
            public void release() {
                stop();
                // The renderer is detached only if it is still the attached one, so releasing an
                // older binding leaves a newer bind's renderer in place.
                if (mRenderer == renderer)
                    setRenderer(null);
                renderer.release();
            }
        };
    }

    @Override
    public void onVideoOverlayUpdated(VideoOverlayRenderer renderer) {
        // postInvalidate is used rather than invalidate because it can also be called from a
        // thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size of 0 is skipped, so the renderer keeps the last real size.
        if (mRenderer != null && w > 0 && h > 0)
            mRenderer.setImageSize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer != null && getWidth() > 0 && getHeight() > 0) {
            mRenderer.draw(canvas);
            if (mOnDrawnListener != null)
                mOnDrawnListener.OnDrawn(this);
        }
    }
}

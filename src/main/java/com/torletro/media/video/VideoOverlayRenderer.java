/*
 * Composes subtitle and overlay tracks into one transparent image that is drawn either straight
 * onto a caller's canvas or into an owned pair of bitmaps. Tracks are added and selected through
 * the timed-text renderer entry points, and each one records whether it is visible and the last
 * overlay read from its source. Setting a time or frame position reads a fresh overlay from every
 * selected source, marks the image dirty when anything changed and then notifies the update
 * listeners. draw() and getImage() then paint the selected overlays inside padded bounds. Every
 * mutable state except the listener set is guarded by one lock, which is the track list itself.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.Log;

import com.torletro.media.CLTimedTextDriver;
import com.torletro.media.CLTimedTextRenderer;
import com.torletro.media.video.VideoOverlaySource.Option;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class VideoOverlayRenderer implements CLTimedTextRenderer {

    private static final boolean DEBUG = false;
    private static final String TAG = "VideoOverlayRenderer";

    /**
     * Number of tracks whose mSelected is true; updateOverlays skips the whole track scan when it
     * is zero.
     */
    private int mSelectedTracks;
    private final List<Track> mSources = new ArrayList<Track>();
    private final Set<OnUpdatedListener> mOnUpdatedListeners =
            Collections.newSetFromMap(new IdentityHashMap<OnUpdatedListener, Boolean>());
    /**
     * Set from any thread so that the next draw or getImage rereads overlays even when the
     * position has not moved.
     */
    private volatile boolean mSourceChanged;
    private volatile boolean mDirty = true;
    private boolean mImageIsEmpty = true;

    /**
     * Holds microseconds or a frame index, depending on which of the two is named by mReadOption.
     */
    private long mPosition;  // current position (technically should be last rendered position)
    private Option mReadOption;
    private int mWidth, mHeight;
    private VideoOverlayStyle mStyle;
    private TextPaint mPaint;
    private final Rect mBounds = new Rect();

    private Bitmap mBitmapToRead;
    /**
     * Index (0 or 1) of the back buffer that the next getImage render writes into.
     */
    private byte mCurrentBitmap;
    private final Bitmap[] mBitmaps = new Bitmap[2];
    private final Canvas[] mCanvases = new Canvas[2];

    /**
     * The track list itself serves as the lock, so this field and mSources are always the same
     * monitor.
     */
    private final Object mLock = mSources;

    VideoOverlayRenderer() {
        setStyle(VideoOverlayStyle.DEFAULT_STYLE);
    }

    @Override
    public final void selectTimedTextTrack(int index, boolean enabled)
    {
        synchronized (mLock) {
            // Valid indexes are 0 to size-1, so an empty list rejects every index; the message
            // then shows the range as [0, -1].
            if (index < 0 || index >= mSources.size())
                throw new IndexOutOfBoundsException("index (" + index + ") is not in [0, " + (mSources.size() - 1) + "]");
            // Only a real change adjusts the counter, so repeating the same call cannot drift
            // mSelectedTracks.
            if (mSources.get(index).mSelected != enabled) {
                mSources.get(index).mSelected = enabled;
                if (enabled)
                    ++mSelectedTracks;
                else
                    --mSelectedTracks;
                onSourceChanged();
            }
        }
    }

    @Override
    public final CLTimedTextDriver.TimedTextTrackInfo addTimedTextSource(FileDescriptor fd, File file, Charset charset)
    {
        VideoOverlaySource source = VideoOverlaySources.create(fd, file, charset);
        // create returns null for unknown extensions or parse failures, and this method then also
        // returns null.
        if (source != null) {
            try {
                addSource(source, false);
            } catch (Throwable t) {
                Log.e(TAG, "addSource", t);
                return null;
            }
            // The track info uses the file path as its identifier together with the source's
            // language and content type.
            return new CLTimedTextDriver.TimedTextTrackInfo(file.getPath(), source.getLanguage(), source.getContentType());
        }
        return null;
    }

    final void setSource(VideoOverlaySource source, boolean enable) {
        synchronized (mLock) {
            // The old sources are released and the new one is added under the same lock, so no
            // reader sees an empty list in between.
            clearSource();
            addSource(source, enable);
        }
    }

    final void addSource(VideoOverlaySource source, boolean enable) {
        synchronized (mLock) {
            final Track track = new Track(source, enable);
            mSources.add(track);

            if (source instanceof VideoOverlaySource.WithCallbacks) {
                final VideoOverlaySource.WithCallbacks s = (VideoOverlaySource.WithCallbacks)source;
                // A source added before setImageSize receives no size now; updateBounds passes it
                // one later.
                if (mBounds.width() > 0 && mBounds.height() > 0)
                    s.onSizeChanged(mBounds);
                s.onStyleChanged(mStyle);
            }

            if (enable)
                ++mSelectedTracks;
            // Forces the next updateOverlaysIfNecessary to re-read, even when enable is false.
            mSourceChanged = true;
        }
    }

    @Override
    public final void clearTimedTextSource() {
        clearSource();
    }

    final void clearSource() {
        synchronized (mLock) {
            for (Track track : mSources)
                track.mSource.release();
            mSources.clear();
            mSelectedTracks = 0;
            // Nothing is drawn until the next updateOverlays finds a selected overlay.
            mImageIsEmpty = true;
            mSourceChanged = true;
        }
    }

    public final void addOnUpdatedListener(OnUpdatedListener listener) {
        synchronized (mOnUpdatedListeners) {
            mOnUpdatedListeners.add(listener);
        }
    }

    public final void removeOnUpdatedListener(OnUpdatedListener listener) {
        synchronized (mOnUpdatedListeners) {
            mOnUpdatedListeners.remove(listener);
        }
    }

    /** @param timeUs time of frame in microseconds. */
    final void setRenderAtTime(long timeUs) {
        mReadOption = Option.BY_TIME;
        mPosition   = timeUs;
        updateOverlays();
    }

    /** @param frame index of frame. */
    final void setRenderAtFrame(long frame) {
        mReadOption = Option.BY_FRAME;
        mPosition   = frame;
        updateOverlays();
    }

    private void updateOverlays() {
        // read source for updates
        boolean isImageEmpty = true;
        // The flag is read before the lock is taken and is cleared later under it, so a change
        // that arrives in between can be lost from this pass.
        boolean updated = mSourceChanged;

        synchronized (mLock) {
            if (mSelectedTracks > 0) {
                for (Track track : mSources) {
                    if (track.mSelected) {
                        final Option actualReadOption = findReadOption(track.mSource, mReadOption);
                        final VideoOverlay previous = track.mOverlay;
                        // The previous overlay is handed back to the source, which may reuse it
                        // and return it marked dirty.
                        track.mOverlay = track.mSource.getOverlayAt(mPosition, actualReadOption, track.mOverlay);
                        if (track.mOverlay != null) {
                            isImageEmpty = false;
                            updated = updated || track.mOverlay.isDirty();
                        } else {
                            // An overlay that has just gone away still needs the image redrawn.
                            updated = updated || previous != null;
                        }
                    }
                }
            }

            // Becomes true when no selected track produced an overlay, and render then only clears
            // the canvas.
            mImageIsEmpty = isImageEmpty;
            mSourceChanged = false;

            if (updated) {
                invalidate();
            }
        }

        if (updated && !mOnUpdatedListeners.isEmpty()) {
            // Listeners are copied under their own lock and called outside it and outside mLock,
            // so a callback may add or remove listeners or call back into this renderer.
            final List<OnUpdatedListener> listeners = new ArrayList<OnUpdatedListener>(mOnUpdatedListeners.size());
            synchronized (mOnUpdatedListeners) {
                listeners.addAll(mOnUpdatedListeners);
            }
            for (OnUpdatedListener listener : listeners) {
                listener.onVideoOverlayUpdated(this);
            }
        }
    }

    private void updateOverlaysIfNecessary() {
        // Nothing can be read before the first setRenderAtTime or setRenderAtFrame, because the
        // read mode is still null.
        if (mReadOption != null && mSourceChanged) {
            updateOverlays();
        }
    }

    final void updateBounds() {
        if (mWidth > 0 && mHeight > 0) {
            // Padding values are truncated to int; for example width 1280 with paddings of 10.7 on
            // each side gives bounds from 10 to 1270.
            mBounds.set((int)mStyle.getPaddingLeft(),
                        (int)mStyle.getPaddingTop(),
                        mWidth  - (int)mStyle.getPaddingRight(),
                        mHeight - (int)mStyle.getPaddingBottom());
            for (VideoOverlayRenderer.Track track : mSources) {
                if (track.mSource instanceof VideoOverlaySource.WithCallbacks)
                    ((VideoOverlaySource.WithCallbacks)track.mSource).onSizeChanged(mBounds);
            }
        }
    }

    /** Notify the image size of overlay returned by {@link #getImage()}. */
    final void setImageSize(int width, int height) {
        // Zero or negative sizes are rejected before any state changes.
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("setImageSize(" + width + ", " + height + ") is invalid");

        synchronized (mLock) {
            if (mWidth != width || mHeight != height) {
                Log.d(TAG, "setImageSize " + width + "x" + height);
                mWidth = width;
                mHeight = height;
                updateBounds();
                // Bitmaps of the old size are dropped, so getImage allocates new ones at the new
                // size on its next render.
                releaseBitmap();
                // Marks the sources for a re-read, which dirties the image so it is rendered again
                // at the new size.
                onSourceChanged();
            }
        }
    }

    final void draw(Canvas canvas) {
        synchronized (mLock) {
            updateOverlaysIfNecessary();
            // A direct canvas gets premultiplied drawing, unlike the owned bitmaps.
            render(canvas, false);
        }
    }

    final void setStyle(VideoOverlayStyle style) {
        synchronized (mLock) {
            mStyle = style;
            mPaint = style.getPaint();
            updateBounds();
            for (VideoOverlayRenderer.Track track : mSources) {
                if (track.mSource instanceof VideoOverlaySource.WithCallbacks)
                    ((VideoOverlaySource.WithCallbacks)track.mSource).onStyleChanged(mStyle);
            }
            // The style can change how things are drawn without changing any overlay, so the image
            // is forced dirty here.
            invalidate();
        }
    }

    /** @return a zero-copy bitmap, never modify its content. */
    final Bitmap getImage() {
        synchronized (mLock) {
            if (mWidth <= 0 || mHeight <= 0)
                throw new IllegalStateException("setImageSize() has not been called yet!");

            updateOverlaysIfNecessary();
            // Renders only when dirty; otherwise the same bitmap as last time is returned
            // unchanged.
            if (mDirty) {
                if (mBitmaps[mCurrentBitmap] == null)
                    allocateBitmap();
                render(mCanvases[mCurrentBitmap], true);
                mDirty = false;
                mBitmapToRead = mBitmaps[mCurrentBitmap];
                // The buffers alternate: the first render writes bitmap 0, returns it and sets the
                // index to 1, and the next dirty render writes bitmap 1. This keeps the bitmap
                // just returned untouched until one more render has happened.
                mCurrentBitmap ^= 1;
            }
            return mBitmapToRead;
        }
    }

    @Override
    public final void release() {
        synchronized (mLock) {
            // Bitmaps are released first, then every source is released and the track list is
            // emptied.
            releaseBitmap();
            clearSource();
        }
    }

    private void releaseBitmap() {
        mBitmapToRead = null;
        Arrays.fill(mBitmaps, null);
        Arrays.fill(mCanvases, null);
    }

    /** @param toBitmap whether the canvas draws into an owned bitmap; only a direct canvas is premultiplied. */
    private void render(Canvas canvas, boolean toBitmap) {
        // Uses CLEAR mode so the pixels become fully transparent instead of being blended.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (mImageIsEmpty)
            return;

        final Rect invalidRect = new Rect();
        final VideoOverlay.DrawingContext context = new VideoOverlay.DrawingContext();
        context.canvas        = canvas;
        context.paint         = mPaint;
        context.style         = mStyle;
        // Each draw gets its own copy of the bounds, so an overlay that changes the rectangle does
        // not touch mBounds.
        context.bounds        = new Rect(mBounds);
        context.premultiplied = !toBitmap;

        for (Track track : mSources) {
            if (!track.mSelected || track.mOverlay == null)
                continue;

            canvas.save();
            try {
                // REPLACE resets the clip to the padded bounds for each track, whatever the clip
                // on the incoming canvas was.
                canvas.clipRect(context.bounds, Region.Op.REPLACE);
                track.mOverlay.measure(context);
                track.mOverlay.draw(context, invalidRect);
            } finally {
                // The restore sits in finally, so an overlay that throws cannot leave its clip or
                // transforms on the canvas.
                canvas.restore();
            }
        }
    }

    private static VideoOverlaySource.Option findReadOption(VideoOverlaySource source, VideoOverlaySource.Option readOption) {
        // For example, a source that supports only UNSPECIFIED is read with UNSPECIFIED when
        // BY_TIME is asked for, and a source that supports neither throws.
        if (!source.getCapabilities().contains(readOption)) {
            if (source.getCapabilities().contains(VideoOverlaySource.Option.UNSPECIFIED)) {
                readOption = VideoOverlaySource.Option.UNSPECIFIED;
            } else {
                throw new UnsupportedOperationException("this VideoOverlaySource is incompatible with currently reading mode " + readOption);
            }
        }
        return readOption;
    }

    private void invalidate() {
        mDirty = true;
    }

    /** Notify source been modified by external, the source will be updated later on {@link #getImage()} or {@link #draw(android.graphics.Canvas)}. */
    private void onSourceChanged() {
        mSourceChanged = true;
    }

    /**
     * Allocates only the current back buffer and its canvas; the other buffer is allocated when
     * its own turn comes.
     */
    private void allocateBitmap() {
        assert(mWidth > 0);
        assert(mHeight > 0);
        assert(mBitmaps[mCurrentBitmap] == null);
        mBitmaps[mCurrentBitmap] = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Log.d(TAG, "allocateBitmap " + mBitmaps[mCurrentBitmap].getWidth() + "x" + mBitmaps[mCurrentBitmap].getHeight());
        mCanvases[mCurrentBitmap] = new Canvas(mBitmaps[mCurrentBitmap]);
    }

    public interface OnUpdatedListener {
        /** Notify overlay changed at the attached {@link VideoOverlayRenderer} (could be called from non-UI thread). */
        void onVideoOverlayUpdated(VideoOverlayRenderer renderer);
    }

    /**
     * An inner class, so each instance holds a reference to its renderer; mOverlay is the last
     * overlay read and is null when nothing shows at the current position.
     */
    private class Track {
        final VideoOverlaySource mSource;
        boolean mSelected;  // selected means it should be visible
        VideoOverlay mOverlay;

        Track(VideoOverlaySource source, boolean selected) {
            mSource   = source;
            mSelected = selected;
        }
    }
}

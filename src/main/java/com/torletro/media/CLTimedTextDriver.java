/*
 * Collects the subtitle tracks of one player and either hands each file to a renderer or parses
 * SubRip files itself and plays their cues against a clock. Files are loaded at once on the
 * calling thread or queued on one worker shared by every driver. A count of pending loads, guarded
 * by this object's monitor, is decremented on the handler thread, and the loaded listener fires
 * when it reaches zero. The track selection picks a parsed source by index, and the cue player
 * reads that source on each tick until release clears both lists.
 */
package com.torletro.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the subtitle tracks of one engine. With a renderer, tracks are handed to it and drawn on
 * the video view; without one (the deprecated path), SubRip tracks are parsed here and their cues
 * are sent to an OnTimedTextListener by the TimedTextPlayer. Sources added before preparation are
 * loaded on a worker thread while the engine prepares; isLoading() tells when that is going on.
 */
public final class CLTimedTextDriver {
    private static final String TAG = "CLTimedTextDriver";

    public interface OnTimedTextListener {
        void onTimedText(CLTimedText text);
    }

    public interface OnTimedTextLoadedListener {
        void onTimedTextLoaded();
    }

    /** Describes one subtitle track: its file, language ("und" when unknown) and MIME type. */
    public static final class TimedTextTrackInfo {
        private final String mFilePath;
        private final String mLanguage;
        private final String mMIMEType;

        public TimedTextTrackInfo(String filePath, String language, String mimeType) {
            mFilePath = filePath;
            mLanguage = language;
            mMIMEType = mimeType;
        }

        public String getFilePath() {
            return mFilePath;
        }

        public String getLanguage() {
            return mLanguage;
        }

        public String getMIMEType() {
            return mMIMEType;
        }

        /**
         * Every track this driver lists is reported as timed text, whatever its MIME type.
         */
        public int getTrackType() {
            return MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
        }
    }

    /**
     * Sends the cues of the selected SubRip track at their times, counted from the position given
     * to start().
     */
    public final class TimedTextPlayer {
        private OnTimedTextListener mListener;
        private boolean mEnabled;
        /**
         * Index of the first cue not yet sent to the listener.
         */
        private int mNextCue;
        /**
         * Media time is extrapolated as this base position plus the uptime elapsed since
         * mBaseUptimeMs. It is re-anchored only by start().
         */
        private long mBasePositionMs;
        private long mBaseUptimeMs;

        /**
         * Runs on the driver's mHandler; reset() removes it.
         */
        private final Runnable mTick = new Runnable() {
            @Override
            public void run() {
                sendDueCues();
            }
        };

        public void setOnTimedTextListener(OnTimedTextListener listener) {
            mListener = listener;
        }

        /**
         * Enabling does not start anything; start() must follow. Disabling cancels the pending
         * tick.
         */
        public void setState(boolean enabled) {
            mEnabled = enabled;
            if (!enabled)
                reset();
        }

        public void start(int positionMs) {
            // Reset comes first so a tick left by an earlier start cannot fire alongside the new
            // one.
            reset();
            mBasePositionMs = positionMs;
            mBaseUptimeMs = android.os.SystemClock.uptimeMillis();
            final CLTimedTextSource source = selectedSource();
            // The anchor is stored even when disabled or when no track is selected, but then no
            // tick is posted.
            if (!mEnabled || source == null)
                return;
            final List<CLTimedText> cues = source.getTimedTexts();
            mNextCue = 0;
            // Skips cues whose end is at or before the position. A cue already started but still
            // running is sent at once. With cues 1000–2000 and 2500–3000 and start(2000), the
            // first is skipped and the second is scheduled 500 ms later.
            while (mNextCue < cues.size() && cues.get(mNextCue).getEndTime() <= positionMs)
                ++mNextCue;
            sendDueCues();
        }

        public void reset() {
            mHandler.removeCallbacks(mTick);
        }

        private void sendDueCues() {
            final CLTimedTextSource source = selectedSource();
            if (!mEnabled || source == null)
                return;
            final List<CLTimedText> cues = source.getTimedTexts();
            final long now = mBasePositionMs + (android.os.SystemClock.uptimeMillis() - mBaseUptimeMs);
            // Every cue whose start has passed is sent in one pass. With now at 2600, a cue at
            // 2500 is sent, and a next cue at 4000 is posted 1400 ms ahead.
            while (mNextCue < cues.size() && cues.get(mNextCue).getStartTime() <= now) {
                if (mListener != null)
                    mListener.onTimedText(cues.get(mNextCue));
                ++mNextCue;
            }
            // Once the last cue is sent, no further tick is posted.
            if (mNextCue < cues.size())
                mHandler.postDelayed(mTick, cues.get(mNextCue).getStartTime() - now);
        }
    }

    /** One loader thread, so files are read, and their tracks listed, in the order they were added. */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> new Thread(r, "TimedTextLoader"));

    private final ICLPlayer mPlayer;
    private final CLTimedTextRenderer mRenderer;
    /**
     * Uses the creating thread's looper, or the main looper if that thread has none. Cue ticks and
     * load completions run here.
     */
    private final Handler mHandler;
    private final List<TimedTextTrackInfo> mTrackInfo = new ArrayList<TimedTextTrackInfo>();
    /**
     * Filled only without a renderer, in step with mTrackInfo, so a track index also indexes this
     * list.
     */
    private final List<CLTimedTextSource> mSources = new ArrayList<CLTimedTextSource>();
    /**
     * -1 means no track is selected.
     */
    private int mSelected = -1;
    private int mLoading;
    private OnTimedTextLoadedListener mOnTimedTextLoadedListener;
    private final TimedTextPlayer mTimedTextPlayer;
    /**
     * Set by release so a completion that runs later does not call the loaded listener.
     */
    private boolean mReleased;

    private CLTimedTextDriver(ICLPlayer player, CLTimedTextRenderer renderer) {
        mPlayer = player;
        mRenderer = renderer;
        final Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // The cue player exists only on the listener path.
        mTimedTextPlayer = renderer == null ? new TimedTextPlayer() : null;
    }

    static CLTimedTextDriver create(ICLPlayer player, CLTimedTextRenderer renderer) {
        return new CLTimedTextDriver(player, renderer);
    }

    void setOnTimedTextLoadedListener(OnTimedTextLoadedListener listener) {
        mOnTimedTextLoadedListener = listener;
    }

    /** The cue player of the deprecated listener path; null when a renderer draws the subtitles. */
    TimedTextPlayer asPlayer() {
        return mTimedTextPlayer;
    }

    /**
     * Adds one subtitle file. With loadWithPrepare the file is read on a worker thread and
     * onTimedTextLoaded follows once every pending file is read.
     */
    void addTimedTextSource(final File file, final Charset charset, boolean loadWithPrepare) throws IOException {
        // A synchronous load passes IOException to the caller and never touches the counter or the
        // listener.
        if (!loadWithPrepare) {
            load(file, charset);
            return;
        }
        synchronized (this) {
            // Incremented on the calling thread before queueing, so isLoading() is true at once.
            ++mLoading;
        }
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    load(file, charset);
                } catch (Throwable t) {
                    // A failed file is only logged. The finally block still decrements, so one bad
                    // file does not hold back the loaded callback.
                    Log.w(TAG, "addTimedTextSource failed " + file.getPath(), t);
                } finally {
                    // The decrement runs on mHandler. With two files queued the count goes 2→1
                    // with no callback, then 1→0 with one callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean done;
                            synchronized (CLTimedTextDriver.this) {
                                done = --mLoading == 0 && !mReleased;
                            }
                            if (done && mOnTimedTextLoadedListener != null)
                                mOnTimedTextLoadedListener.onTimedTextLoaded();
                        }
                    });
                }
            }
        });
    }

    private void load(File file, Charset charset) throws IOException {
        final FileInputStream in = new FileInputStream(file);
        try {
            if (mRenderer != null) {
                // The renderer gets the descriptor while the stream is open; the stream is closed
                // in finally. A null result adds no track.
                final TimedTextTrackInfo info = mRenderer.addTimedTextSource(in.getFD(), file, charset);
                if (info != null) {
                    synchronized (this) {
                        mTrackInfo.add(info);
                    }
                }
            } else if ("srt".equalsIgnoreCase(com.torletro.media.utility.CLUtility.getFileExtension(file))) {
                final CLTimedTextSource source = CLTimedTextSource.create(in.getFD(), file, charset);
                if (source != null) {
                    // Both lists are appended in one locked step so their indices stay aligned.
                    synchronized (this) {
                        mSources.add(source);
                        mTrackInfo.add(new TimedTextTrackInfo(file.getPath(), source.getLanguage(), source.getMIMEType()));
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    synchronized void selectTimedTextTrack(int index, boolean select) {
        if (index < 0 || index >= mTrackInfo.size())
            throw new IndexOutOfBoundsException("No timed text track #" + index);
        if (mRenderer != null) {
            mRenderer.selectTimedTextTrack(index, select);
        } else {
            // Deselecting another index keeps the current choice. With track 2 selected,
            // deselecting 1 leaves 2.
            mSelected = select ? index : (mSelected == index ? -1 : mSelected);
            // Restarts the cue player at the engine's position only while playing; otherwise cues
            // wait for start().
            if (mTimedTextPlayer != null && mPlayer.isPlaying())
                mTimedTextPlayer.start(mPlayer.getCurrentPosition());
        }
    }

    private synchronized CLTimedTextSource selectedSource() {
        // Yields null when nothing is selected or after release empties the list.
        return mSelected >= 0 && mSelected < mSources.size() ? mSources.get(mSelected) : null;
    }

    synchronized List<TimedTextTrackInfo> getTimedTextTrackInfo() {
        // A copy, so callers can iterate while the worker appends tracks.
        return new ArrayList<TimedTextTrackInfo>(mTrackInfo);
    }

    synchronized boolean isLoading() {
        return mLoading > 0;
    }

    void release() {
        synchronized (this) {
            mReleased = true;
            mTrackInfo.clear();
            mSources.clear();
            mSelected = -1;
        }
        if (mTimedTextPlayer != null)
            mTimedTextPlayer.reset();
        // Drops pending cue ticks and any load completions still waiting on the handler.
        mHandler.removeCallbacksAndMessages(null);
        if (mRenderer != null)
            mRenderer.clearTimedTextSource();
    }
}

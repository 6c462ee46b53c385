/*
 * Collects size, duration and container MIME type for a media resource and tests them against a
 * Filter's limits. The Uri constructor reads size, duration and MIME type from a MediaStore query,
 * then calls init, which uses MediaMetadataRetriever to fill in a missing duration and replace the
 * container MIME type. The path constructor takes the size from the file itself and then runs the
 * same init. HTTP and HTTPS sources are only marked HTTP_FILE and keep the -1 and empty-string
 * defaults, which isPassed treats as unknown and lets through. The static defaultPlayerCanPlay
 * helpers separately check whether a throwaway platform MediaPlayer can prepare a source.
 */
package com.torletro.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MediaFormatChecker {
    private static final String TAG = "MediaFormatChecker";
    private MediaType   mMediaType;
    /**
     * Stays -1 when unknown, for example for HTTP sources or when no duration could be read.
     */
    private long        mDurationUS; // in microsecond
    /**
     * In bytes. It stays -1 when unknown, and -1 passes any non-negative size limit in isPassed
     * because -1 is below the limit.
     */
    private long        mFileSize;
    private String      mMIMEContainer;
    private String      mMIMEVideoCodec;
    private String      mMIMEAudioCodec;

    public MediaFormatChecker(Context context, Uri uri) throws IOException {
        this.mMediaType = MediaType.UNKNOWN;
        this.mDurationUS = -1;
        this.mFileSize = -1;
        this.mMIMEContainer = "";
        this.mMIMEVideoCodec = "";
        this.mMIMEAudioCodec = "";

        // A null argument throws an IOException with no message, before any query runs.
        if (context == null || uri == null) {
            throw new IOException();
        }

        if (isHTTP(uri)) {
            this.mMediaType = MediaType.HTTP_FILE;
        } else {
            Log.d(TAG, "targetUri: " + uri.toString());
            // If the query returns no row, the type stays UNKNOWN but init below still runs, so
            // duration and MIME type can still come from the retriever.
            final Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                this.mMediaType = MediaType.LOCAL_FILE;
                this.mFileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                // The MediaStore value is in milliseconds, so 1500 ms becomes 1500000 us. If the
                // column is null, getLong gives 0, and init then replaces the duration because it
                // is not positive.
                this.mDurationUS = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) * 1000; // ms -> us
                // On API 10 and up, init overwrites this with the retriever's MIME type, or with
                // an empty string if the retriever reports none.
                this.mMIMEContainer = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
            }
            if (cursor != null) {
                cursor.close();
            }

            // A null path makes init open the source through the Uri.
            init(null, context, uri);
            dumpMeta();
        }
    }

    public MediaFormatChecker(String path) throws IOException {
        this.mMediaType = MediaType.UNKNOWN;
        this.mDurationUS = -1;
        this.mFileSize = -1;
        this.mMIMEContainer = "";
        this.mMIMEVideoCodec = "";
        this.mMIMEAudioCodec = "";

        if (isHTTP(path)) {
            this.mMediaType = MediaType.HTTP_FILE;
        } else {
            File target = new File(path);
            // A missing file throws an IOException whose message is the path, so init never runs
            // for it.
            if (!target.exists()) {
                throw new IOException(path);
            }
            this.mMediaType = MediaType.LOCAL_FILE;
            this.mFileSize = target.length();

            this.init(path, null, null);
            this.dumpMeta();
        }
    }

    private static boolean isHTTP(final String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    private static boolean isHTTP(final Uri uri) {
        return uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
    }

    /**
     * Sets the source on a new MediaPlayer and calls the blocking prepare(). A successful prepare
     * returns true, and any Throwable returns false. The player is released in every case. Headers
     * are passed only on API 14 and up when non-null. Without both a context and a Uri, the path
     * is used instead.
     */
    @SuppressLint("NewApi")
    private static boolean defaultPlayerCanPlay(String path, Context context, Uri uri, Map<String, String> headers) {
        MediaPlayer player = new MediaPlayer();
        try {
            if (context != null && uri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && headers != null) {
                    player.setDataSource(context, uri, headers);
                } else {
                    player.setDataSource(context, uri);
                }
            } else {
                player.setDataSource(path);
            }
            player.prepare();
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "The default player cannot play this resource!", e);
            return false;
        } finally {
            try {
                player.release();
            } catch (Throwable e) {
                Log.e(TAG, "FATAL! failed to release MediaPlayer instance.", e);
            }
        }
    }

    /**
     * Passes null headers, so the two-argument setDataSource is used.
     */
    static boolean defaultPlayerCanPlay(final String path) {
        return defaultPlayerCanPlay(path, null, null, null);
    }

    static boolean defaultPlayerCanPlay(final Context context, final Uri uri) {
        return defaultPlayerCanPlay(null, context, uri, null);
    }

    /**
     * Passing a non-null path selects the file branch; otherwise the context and Uri are used.
     * Exceptions from setDataSource propagate to the constructor.
     */
    @SuppressLint("NewApi")
    void init(String path, Context context, Uri uri) throws IOException {
        // API level < 10 does not have MediaMetadataRetriever
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // local path ?
            if (path != null) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(context, uri);
            }

            // length
            if (mDurationUS <= 0) {
                // A missing duration key gives null and leaves the duration as it is. The multiply is done
                // in long, so 3600000 ms becomes 3600000000 us without int overflow.
                final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    // A non-numeric value makes Integer.valueOf throw NumberFormatException, which
                    // is not caught here.
                    mDurationUS = Integer.valueOf(duration) * 1000L;
                }
            }

            // mime type
            final String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            mMIMEContainer = mime != null ? mime : "";
        } finally {
            // Runs even when setDataSource or parsing throws, so the retriever is released on
            // every path.
            retriever.release();
        }
    }

    private void dumpMeta() {
        Log.d(TAG, "mFileSize: " + Long.toString(mFileSize));
        Log.d(TAG, "mDurationUS: " + Long.toString(mDurationUS));
        Log.d(TAG, "mMIMEContainer: " + mMIMEContainer);
        Log.d(TAG, "mMIMEVideoCodec: " + mMIMEVideoCodec);
        Log.d(TAG, "mMIMEAudioCodec: " + mMIMEAudioCodec);
    }

    /**
     * Each check passes when its limit is disabled or the measured value is unknown. For example,
     * with maxDuration 60000000 a 90000000 us item fails, but an item with duration -1 passes.
     * MIME values are matched by exact, case-sensitive set membership.
     */
    public boolean isPassed(final Filter filter) {
        return (filter.maxFileSize < 0 || (mFileSize <= filter.maxFileSize))
            && (mDurationUS < 0 || (((filter.maxDuration < 0) || (mDurationUS <= filter.maxDuration)) && ((filter.minDuration < 0) || (mDurationUS >= filter.minDuration))))
            && (filter.MIMEContainerSet.isEmpty() || mMIMEContainer.isEmpty() || filter.MIMEContainerSet.contains(mMIMEContainer))
            && (filter.MIMEVideoCodecSet.isEmpty() || mMIMEVideoCodec.isEmpty() || filter.MIMEVideoCodecSet.contains(mMIMEVideoCodec))
            && (filter.MIMEAudioCodecSet.isEmpty() || mMIMEAudioCodec.isEmpty() || filter.MIMEAudioCodecSet.contains(mMIMEAudioCodec));
    }

    //
    // Getters
    //

    public final MediaType getMediaType() {
        return mMediaType;
    }

    public final long getFileSize() {
        return mFileSize;
    }

    public final long getDurationUS() {
        return mDurationUS;
    }

    public final String getContainerMIME() {
        return mMIMEContainer;
    }

    public final String getVideoCodecMIME() {
        return mMIMEVideoCodec;
    }

    public final String getAudioCodecMIME() {
        return mMIMEAudioCodec;
    }

    public enum MediaType {
        UNKNOWN,
        LOCAL_FILE,
        HTTP_FILE,
        DVD_VIDEO
    }

    /**
     * Limits a media item must meet. Durations are in microseconds and sizes in bytes; a negative
     * limit or an empty set disables that check.
     */
    public static class Filter {
        public long maxFileSize = -1;
        public long maxDuration = -1;
        public long minDuration = -1;
        /**
         * An empty set accepts any type. A non-empty set must contain the exact MIME string, for
         * example "video/mp4".
         */
        public final java.util.Set<String> MIMEContainerSet = new java.util.HashSet<String>();
        public final java.util.Set<String> MIMEVideoCodecSet = new java.util.HashSet<String>();
        public final java.util.Set<String> MIMEAudioCodecSet = new java.util.HashSet<String>();
    }
}

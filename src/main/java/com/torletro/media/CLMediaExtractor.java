/*
 * Defines the extractor interface shared by the platform-backed, JNI-backed and DVD-backed
 * extractors, plus a factory that picks one for a DataSource and opens it. create chooses the
 * JNI-backed CLMediaExtractorExtra when the source's extension, and in some cases its transport or
 * locality, matches isSupportedByExtras; otherwise it wraps a new platform MediaExtractor. It then
 * passes the source to the chosen extractor. If opening throws, it releases that extractor and
 * returns null, so callers must check the result before use.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.torletro.media.utility.CLUtility;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

@TargetApi(16)
public abstract class CLMediaExtractor {
    private static final String TAG = "CLMediaExtractor";

    static final int UI_STATUS_PAUSED = 1;

    /**
     * Always asks for the lite path, so isSupportedByExtras alone decides which implementation is
     * built.
     */
    public static CLMediaExtractor create(DataSource ds) {
        return create(ds, true);
    }

    private static CLMediaExtractor create(DataSource ds, boolean liteVersion) {
        CLMediaExtractor extractor = null;

        // For example, with the lite path "movie.mkv" gets the extras extractor, while a local
        // "clip.mp4" gets the platform extractor.
        if (!liteVersion || !isSupportedByExtras(ds)) {
            extractor = new CLMediaExtractorNative(new MediaExtractor());
        } else {
            extractor = new CLMediaExtractorExtra();
        }

        try {
            // The extras extractor and any local path are opened by path and headers. Other
            // sources try uri with context first, then the file descriptor, then the raw path.
            if (!(extractor instanceof CLMediaExtractorExtra) && !ds.isLocalPath()) {
                if (null != ds.uri && null != ds.context) {
                    extractor.setDataSource(ds.context, ds.uri, ds.headers);
                } else if (null != ds.fd) {
                    extractor.setDataSource(ds.fd);
                } else {
                    extractor.setDataSource(ds.path);
                }
            } else {
                extractor.setDataSource(ds.path, ds.headers);
            }
        } catch (Throwable th) {
            // Any Throwable, errors included, is logged. The partly opened extractor is then
            // released so that no unusable instance is returned.
            Log.e(TAG, "create", th);
            extractor.release();
            extractor = null;
        }

        return extractor;
    }

    /**
     * Returns true only for a non-null path whose extension matches one of the rules below. The
     * extension is lower-cased with Locale.US, so "MKV" matches "mkv" whatever the default locale.
     */
    private static boolean isSupportedByExtras(DataSource ds) {
        boolean result = false;

        if (null != ds.path) {
            String extension = CLUtility.getFileExtension(ds.path).toLowerCase(Locale.US);

            // Matroska files qualify whatever the transport or locality of the source.
            if ("mkv".equals(extension)) {
                result = true;
            } else if ("avi".equals(extension) &&
                    !"LIFETAB_E10310".equals(Build.DEVICE) &&
                    !"LIFETAB_E10310".equals(Build.MODEL) &&
                    !"LIFETAB_E10312".equals(Build.DEVICE) &&
                    !"LIFETAB_E10312".equals(Build.MODEL) &&
                    !"LIFETAB_E7310".equals(Build.DEVICE) &&
                    !"LIFETAB_E7310".equals(Build.MODEL) &&
                    !"LIFETAB_E7312".equals(Build.DEVICE) &&
                    !"LIFETAB_E7312".equals(Build.MODEL)) {
                // AVI qualifies except when the device or model name is one of the listed ones;
                // those devices fall back to the platform extractor.
                result = true;
            } else if (ds.isDTCP() || (ds.isLocalPath() && "dtcp".equals(extension)) ||
                    (ds.isLocalPath() && "m2ts".equals(extension))) {
                // DTCP sources qualify, as do local files ending in dtcp or m2ts.
                result = true;
            } else if (ds.isHTTP() && ("mp4".equals(extension) || "3gp".equals(extension) ||
                    "mp3".equals(extension) || "adt".equals(extension) ||
                    "adts".equals(extension) || "aac".equals(extension) ||
                    "m2ts".equals(extension))) {
                // HTTP sources qualify for these extensions, so an m2ts file qualifies both
                // locally and over HTTP.
                result = true;
            }
        }

        return result;
    }

    public abstract boolean advance();

    public abstract long getCachedDuration();

    public abstract boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info);

    public abstract int getSampleFlags();

    public abstract long getSampleTime();

    public abstract int getSampleTrackIndex();

    public abstract boolean hasCacheReachedEndOfStream();

    public abstract int readSampleData(ByteBuffer byteBuf, int offset);

    public abstract void release();

    public abstract void seekTo(long timeUs, int mode);

    public abstract int getTrackCount();

    public abstract MediaFormat getTrackFormat(int index);

    public abstract void selectTrack(int index);

    public abstract void setDataSource(Context context, Uri uri, Map headers) throws IOException;

    public abstract void setDataSource(String path, Map headers) throws IOException;

    public abstract void setDataSource(String path) throws IOException;

    public abstract void setDataSource(FileDescriptor fd) throws IOException;

    public abstract void setDataSource(FileDescriptor fd, long offset, long length) throws IOException;

    public abstract void unselectTrack(int index);

    /**
     * By default, a status change is ignored and false is returned; CLMediaExtractorExtra
     * overrides this with a native method.
     */
    boolean onStatusChanged(int newStatus) {
        return false;
    }
}

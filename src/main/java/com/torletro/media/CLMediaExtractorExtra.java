/*
 * Implements CLMediaExtractor through JNI, with most extraction calls declared native. Loading the
 * class loads the engine library and runs native_init once. Each construction runs native_setup,
 * so the native side is ready before any other method is called. The Java code here only
 * normalises data sources and converts the native track-format map into a MediaFormat. Sources are
 * turned into a path, a file descriptor or a URL string, and header maps into parallel key and
 * value arrays. finalize calls release, so native cleanup also happens when an instance is
 * collected.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

@TargetApi(16)
final class CLMediaExtractorExtra extends CLMediaExtractor {
    private static final String TAG = "CLMediaExtractorExtra";

    /**
     * Not read or written by the Java code in this class; only the native methods can reach it.
     */
    private long mNativeContext;

    static {
        // The library must be loaded before native_init runs, or the native call cannot be linked.
        JNILoader.ensureEngineLoaded();
        native_init();
    }

    CLMediaExtractorExtra() {
        Log.v(TAG, "CLMediaExtractorExtra constructor");
        // Per-instance native setup, run before any source is set.
        native_setup();
    }

    @Override
    public final native boolean advance();

    @Override
    public final native long getCachedDuration();

    @Override
    public final native boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info);

    @Override
    public final native int getSampleFlags();

    @Override
    public final native long getSampleTime();

    @Override
    public final native int getSampleTrackIndex();

    @Override
    public final native boolean hasCacheReachedEndOfStream();

    @Override
    final native boolean onStatusChanged(int newStatus);

    @Override
    public final native int readSampleData(ByteBuffer byteBuf, int offset);

    @Override
    public final native void release();

    @Override
    public final native void seekTo(long timeUs, int mode);

    @Override
    public final native void selectTrack(int index);

    @Override
    public final native void unselectTrack(int index);

    @Override
    public final native int getTrackCount();

    @Override
    public final void setDataSource(Context context, Uri uri, Map headers) throws IOException {
        final String scheme = uri.getScheme();

        if (scheme == null || scheme.equals("file")) {
            setDataSource(uri.getPath());
            return;
        }

        AssetFileDescriptor fd = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Other schemes, such as content URIs, are opened read-only through the
            // ContentResolver.
            fd = resolver.openAssetFileDescriptor(uri, "r");

            if (fd == null) {
                // If no descriptor is returned, the method returns without setting a source and
                // without throwing.
                return;
            }

            // A negative declared length (AssetFileDescriptor.UNKNOWN_LENGTH) means the extent is
            // unknown, so the overload without offset and length is used.
            if (fd.getDeclaredLength() < 0) {
                setDataSource(fd.getFileDescriptor());
            } else {
                setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getDeclaredLength());
            }
            // The finally block still runs after this return, closing the AssetFileDescriptor once
            // native code has been given its descriptor.
            return;
        } catch (SecurityException ex) {
        } catch (IOException ex) {
        } finally {
            if (fd != null) {
                fd.close();
            }
        }

        // Reached only when a step in the try block threw SecurityException or IOException. The
        // URI string is then passed to native code as a path, together with the headers.
        setDataSource(uri.toString(), headers);
    }

    /**
     * keys[i] pairs with values[i]; both arrays are null when there are no headers.
     */
    private native void setDataSource(String path, String[] keys, String[] values);

    @Override
    public final void setDataSource(String path, Map headers) {
        Log.v(TAG, "setDataSource(path, headers)");
        String[] keys = null;
        String[] values = null;

        if (headers != null) {
            // Both arrays are sized to the map and filled in its iteration order, so each pair
            // stays aligned. Keys and values must be Strings, or the unchecked cast fails with
            // ClassCastException while reading them.
            keys = new String[headers.size()];
            values = new String[headers.size()];

            int i = 0;
            for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) headers.entrySet())) {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                ++i;
            }
        }

        setDataSource(path, keys, values);
    }

    @Override
    public final void setDataSource(String path) {
        Log.v(TAG, String.format("setDataSource(%s)", path));
        // Null arrays tell the native side there are no headers.
        setDataSource(path, null, null);
    }

    @Override
    public final void setDataSource(FileDescriptor fd) {
        // length well below LONG_MAX
        setDataSource(fd, 0, 0x7ffffffffffffffL);
    }

    private native void setDataSourceFd(FileDescriptor fd, long offset, long length);

    @Override
    public final void setDataSource(FileDescriptor fd, long offset, long length) {
        setDataSourceFd(fd, offset, length);
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    private native Map getTrackFormatNative(int index);

    @Override
    public final MediaFormat getTrackFormat(int index) {
        MediaFormat mediaFormat = new MediaFormat();
        Map trackFormat = getTrackFormatNative(index);
        for (Map.Entry<String, Object> entry : ((Set<Map.Entry<String, Object>>) trackFormat.entrySet())) {
            String k = entry.getKey();
            Object v = entry.getValue();
            if (v instanceof Integer) {
                Log.v(TAG, String.format("mediaFormat.setInteger(%s, %d)", k, (Integer) v));
                mediaFormat.setInteger(k, (Integer) v);
            } else if (v instanceof Long) {
                Log.v(TAG, String.format("mediaFormat.setLong(%s, %d)", k, (Long) v));
                mediaFormat.setLong(k, (Long) v);
            } else if (v instanceof Float) {
                Log.v(TAG, String.format("mediaFormat.setFloat(%s, %f)", k, (Float) v));
                mediaFormat.setFloat(k, (Float) v);
            } else if (v instanceof String) {
                Log.v(TAG, String.format("mediaFormat.setString(%s, %s)", k, (String) v));
                mediaFormat.setString(k, (String) v);
            } else if (v instanceof ByteBuffer) {
                Log.v(TAG, String.format("mediaFormat.setByteBuffer(%s, bytebuffer)", k));
                mediaFormat.setByteBuffer(k, (ByteBuffer) v);
            }
        }

        // The filled format goes through CLMediaFormat.applyDeviceSpecificWorkaround, and that
        // method's result is what callers receive.
        return CLMediaFormat.applyDeviceSpecificWorkaround(mediaFormat);
    }

    private static final native void native_init();

    private final native void native_setup();
}

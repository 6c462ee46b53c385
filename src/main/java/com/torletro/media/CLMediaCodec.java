/*
 * Gives the sessions a decoder type that mirrors the platform MediaCodec calls, plus a factory
 * that checks the Config licence flags before any platform decoder is made. A licensed type whose
 * flag is off is refused with an exception. A type the platform cannot decode yields null instead,
 * so callers must handle both outcomes.
 */
package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The decoder front the sessions use. createDecoderByType applies the licence rule for DTS, AC3
 * and E-AC3 and then wraps the platform decoder.
 */
public abstract class CLMediaCodec {
    private static final String TAG = "CLMediaCodec";

    /**
     * Returns null when the platform has no decoder for the type. Throws
     * InsufficientLicenseException for a licensed type whose Config flag is off.
     */
    public static CLMediaCodec createDecoderByType(String mime) {
        // Component.of puts the MIME in its canonical spelling first, so an alias of a licensed
        // type is caught too; for any other type it returns null and no flag is read.
        final InsufficientLicenseException.Component component = InsufficientLicenseException.Component.of(mime);
        // The check runs before the platform is asked for a decoder, so a refused type never
        // allocates a codec.
        if (component != null && !isLicensed(component))
            throw new InsufficientLicenseException(component);

        // Any Throwable raised while creating the platform decoder, error or exception, is logged
        // and turned into null; callers should test for null rather than catch.
        try {
            return new CLMediaCodecNative(MediaCodec.createDecoderByType(mime));
        } catch (Throwable t) {
            Log.w(TAG, "No decoder for " + mime, t);
            return null;
        }
    }

    private static boolean isLicensed(InsufficientLicenseException.Component component) {
        // Each component maps to its volatile Config flag, read at call time, so a flag changed
        // later applies to the next decoder created.
        switch (component) {
            case DECODER_DTS:
                return Config.HAVE_DTS;
            case DECODER_AC3:
                return Config.HAVE_AC3;
            case DECODER_EAC3:
                return Config.HAVE_EAC3;
            default:
                return false;
        }
    }

    public abstract void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags);

    public abstract int dequeueInputBuffer(long timeoutUs);

    public abstract int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);

    public abstract void flush();

    public abstract ByteBuffer[] getInputBuffers();

    public abstract ByteBuffer[] getOutputBuffers();

    public abstract MediaFormat getOutputFormat();

    public abstract void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    public abstract void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags);

    public abstract void release();

    public abstract void releaseOutputBuffer(int index, boolean render);

    public abstract void setVideoScalingMode(int mode);

    public abstract void start();

    public abstract void stop();
}

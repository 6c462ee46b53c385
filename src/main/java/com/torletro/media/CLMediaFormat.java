package com.torletro.media;

import android.media.MediaFormat;

/**
 * Track format helpers shared by the sessions and extractors.
 */
final class CLMediaFormat {
    private CLMediaFormat() {
    }

    static boolean isAudio(MediaFormat format) {
        // A format without a MIME key counts as neither audio nor video.
        final String mime = format.containsKey(MediaFormat.KEY_MIME) ? format.getString(MediaFormat.KEY_MIME) : null;
        return mime != null && mime.startsWith("audio/");
    }

    static boolean isVideo(MediaFormat format) {
        final String mime = format.containsKey(MediaFormat.KEY_MIME) ? format.getString(MediaFormat.KEY_MIME) : null;
        return mime != null && mime.startsWith("video/");
    }

    /**
     * Formats from the bundled extractor may name a type by an alias ("audio/x-ac3"); the MIME is
     * put in the platform's spelling so decoders are found for it.
     */
    static MediaFormat applyDeviceSpecificWorkaround(MediaFormat format) {
        // The format is changed in place and the same object is returned. Without a MIME key it is
        // left as is.
        if (format.containsKey(MediaFormat.KEY_MIME)) {
            format.setString(MediaFormat.KEY_MIME,
                    com.torletro.media.utility.CLUtility.getCanonicalType(format.getString(MediaFormat.KEY_MIME)));
        }
        return format;
    }
}

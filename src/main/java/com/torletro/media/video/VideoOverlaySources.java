/*
 * Chooses an overlay source for a subtitle file by its lowercase extension. ASS and SSA files get
 * the ASS source, and SRT files are parsed as timed text and wrapped; any other extension or any
 * failure gives null.
 */
package com.torletro.media.video;

import android.util.Log;

import com.torletro.media.CLTimedTextSource;
import com.torletro.media.utility.CLUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.Charset;
import java.util.Locale;

final class VideoOverlaySources {

    private static final String TAG = "VideoOverlaySources";

    private VideoOverlaySources() {}

    static VideoOverlaySource create(FileDescriptor fd, File file, Charset charset)
    {
        // Locale.US keeps the lowercasing independent of the device locale, so "SRT" matches
        // "srt".
        final String ext = CLUtility.getFileExtension(file).toLowerCase(Locale.US);
        try {
            if ("ass".equals(ext) || "ssa".equals(ext))
                return new VideoOverlaySourceASS(fd, file, charset);
            if ("srt".equals(ext)) {
                final CLTimedTextSource source = CLTimedTextSource.create(fd, file, charset);
                if (source != null)
                    return new VideoOverlaySourceCLTimedText(source);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
        return null;
    }
}

package com.torletro.media;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Test media and waiting helpers for the media engine tests. */
final class MediaTestSupport {
    private MediaTestSupport() {
    }

    /**
     * Writes the text as UTF-8 and truncates any existing file of that name.
     */
    static File writeFile(File dir, String name, String content) throws IOException {
        final File f = new File(dir, name);
        final FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return f;
    }

    /**
     * 320x240 AVC. Durations are in microseconds: 1000000 µs reads back as 1000 ms.
     */
    static MediaFormat video(long durationUs) {
        final MediaFormat f = MediaFormat.createVideoFormat("video/avc", 320, 240);
        f.setLong(MediaFormat.KEY_DURATION, durationUs);
        return f;
    }

    /**
     * 44100 Hz stereo; a null language leaves KEY_LANGUAGE unset.
     */
    static MediaFormat audio(String mime, String language, long durationUs) {
        final MediaFormat f = MediaFormat.createAudioFormat(mime, 44100, 2);
        f.setLong(MediaFormat.KEY_DURATION, durationUs);
        if (language != null)
            f.setString(MediaFormat.KEY_LANGUAGE, language);
        return f;
    }

    /**
     * Runs the main looper and moves the clock on in 10 ms steps until the condition holds; the
     * engines' own threads run meanwhile and see the clock move.
     */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // The 5 s limit is wall time. Each round sleeps at least 10 ms, so there are at most about
        // 500 rounds, or about 5 s of looper time.
        final long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call())
                return true;
            // A real sleep gives the engines' threads time to run between looper steps. A true
            // condition returns before it, so await(() -> true) costs one 10 ms idle.
            Thread.sleep(10);
        }
        return false;
    }
}

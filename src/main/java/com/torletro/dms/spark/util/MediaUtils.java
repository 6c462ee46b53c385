package com.torletro.dms.spark.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MediaUtils {

    private MediaUtils() {
    }

    /** @return the text after the last '.' of the name ("" when there is none). */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        // A dot before the last slash belongs to a directory, so "a.b/c" gives "". "name." gives
        // "".
        if (dot < 0 || dot < slash) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /** @return the seconds as a DIDL duration, H:MM:SS. */
    public static String formatDuration(int seconds) {
        // 3725 gives "1:02:05". Hours are not wrapped, so 90000 gives "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** @return the time in ms as a DIDL date, yyyy-MM-dd. */
    public static String formatDate(Long millis) {
        // A null millis throws on unboxing. A new formatter is made per call, so no formatter
        // state is shared between threads. The date is in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis.longValue()));
    }
}

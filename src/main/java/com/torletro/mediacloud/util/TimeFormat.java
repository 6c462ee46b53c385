/*
 * Formats millisecond values as text: either an absolute date and time in one fixed pattern, or an
 * elapsed duration as hours, minutes and seconds.
 */
package com.torletro.mediacloud.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeFormat {
    public static String formatTimestamp(long timestamp) {
        // Zero or negative timestamps give null. Otherwise a new formatter on each call renders
        // the time in the device's default time zone.
        return timestamp <= 0 ? null :
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(new Date(timestamp));
    }

    public static String formatDuration(long timestamp) {
        // Sub-second remainders are dropped and hours do not wrap, so 3,725,000 ms gives 1:02:05
        // and 90,000,000 ms gives 25:00:00.
        long totalSeconds = timestamp / 1000;
        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);
        String durationTimeStr = "";
        durationTimeStr += String.valueOf(hours);
        durationTimeStr += ":" + String.format("%02d", minutes);
        durationTimeStr += ":" + String.format("%02d", seconds);
        return durationTimeStr;
    }
}

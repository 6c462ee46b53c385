/*
 * Reads a SubRip file into cues. create reads the text, and parse scans it for timing lines, takes
 * the non-blank lines after each as that cue's text, and sorts the cues by start time.
 * getTimedTextAt then walks the sorted cues to find what shows at a given time, joining cues that
 * overlap. A file with no timing line gives no source.
 */
package com.torletro.media;

import android.util.Log;

import com.torletro.media.utility.CLUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cues of one SubRip (.srt) file, sorted by start time.
 */
public final class CLTimedTextSource {
    private static final String TAG = "CLTimedTextSource";
    public static final String MIME_TYPE = "application/x-subrip";

    /**
     * Matches H:MM:SS,mmm --> H:MM:SS,mmm with a comma or dot before one to three fraction digits
     * and optional spaces around the arrow; groups 1-4 hold the start and 5-8 the end.
     */
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    private final List<CLTimedText> mCues;
    private final String mLanguage;

    private CLTimedTextSource(List<CLTimedText> cues, String language) {
        mCues = cues;
        mLanguage = language;
    }

    /**
     * Parses the SubRip text read from fd (file names the source). A null charset is detected.
     * Returns null when the file holds no cue.
     */
    public static CLTimedTextSource create(FileDescriptor fd, File file, Charset charset) throws IOException {
        final List<CLTimedText> cues = parse(CLUtility.readText(fd, charset));
        if (cues.isEmpty()) {
            Log.w(TAG, "No SubRip cue in " + file);
            return null;
        }
        return new CLTimedTextSource(cues, CLUtility.getLanguageOfSubtitle(file));
    }

    static List<CLTimedText> parse(String text) {
        final List<CLTimedText> cues = new ArrayList<CLTimedText>();
        // CRLF is replaced before lone CR, so Windows, Unix and old Mac line endings all split
        // into the same lines.
        final String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        int i = 0;
        while (i < lines.length) {
            final Matcher m = TIMING.matcher(lines[i]);
            // Lines that are not timing lines, such as cue numbers, are skipped; find rather than
            // matches allows other text around the timing.
            if (!m.find()) {
                ++i;
                continue;
            }
            final long start = toMs(m, 1);
            final long end = toMs(m, 5);
            final StringBuilder sb = new StringBuilder();
            ++i;
            while (i < lines.length && lines[i].trim().length() > 0) {
                if (sb.length() > 0)
                    sb.append('\n');
                // Tags in angle brackets and brace-backslash codes are stripped from each text
                // line before the lines are joined with newlines.
                sb.append(lines[i].replaceAll("<[^>]*>", "").replaceAll("\\{\\\\[^}]*\\}", ""));
                ++i;
            }
            cues.add(new CLTimedText(start, end, sb.toString()));
        }
        // Collections.sort is stable, so cues with the same start keep their file order.
        Collections.sort(cues, new Comparator<CLTimedText>() {
            @Override
            public int compare(CLTimedText a, CLTimedText b) {
                return a.getStartTime() < b.getStartTime() ? -1 : (a.getStartTime() == b.getStartTime() ? 0 : 1);
            }
        });
        return cues;
    }

    private static long toMs(Matcher m, int group) {
        // The fraction is right-padded to milliseconds, so "5" becomes 500 and "05" becomes 50;
        // 01:02:03,5 gives ((1*60+2)*60+3)*1000+500 = 3723500.
        String frac = m.group(group + 3);
        while (frac.length() < 3)
            frac += "0";
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(frac);
    }

    /** The cue showing at timeMs, or null. Overlapping cues are joined in start order. */
    public CLTimedText getTimedTextAt(long timeMs) {
        CLTimedText found = null;
        for (CLTimedText cue : mCues) {
            // Cues are sorted by start, so the scan stops at the first cue that starts after
            // timeMs; the end time is exclusive.
            if (cue.getStartTime() > timeMs)
                break;
            if (timeMs < cue.getEndTime()) {
                // An overlapping cue is appended on a new line, and the merged cue keeps the first
                // start and the earlier end; cues 1000-5000 "A" and 2000-3000 "B" at 2500 give
                // 1000-3000 "A\nB".
                found = found == null ? cue
                        : new CLTimedText(found.getStartTime(), Math.min(found.getEndTime(), cue.getEndTime()),
                                found.getText() + "\n" + cue.getText());
            }
        }
        return found;
    }

    /** The cues in start order. */
    List<CLTimedText> getTimedTexts() {
        return mCues;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getMIMEType() {
        return MIME_TYPE;
    }
}

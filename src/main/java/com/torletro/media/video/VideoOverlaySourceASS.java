package com.torletro.media.video;

import android.graphics.Rect;

import com.torletro.media.utility.CLUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A SubStation Alpha (.ssa/.ass) track. Dialogue lines are read with the [Events] Format order;
 * each style's font size (scaled from the script's PlayResY to the overlay height) and alignment
 * are kept, override tags are dropped and \N breaks lines.
 */
final class VideoOverlaySourceASS implements VideoOverlaySource.WithCallbacks {

    private static final class Style {
        float fontSize;
        int alignment = VideoOverlay.ALIGN_BOTTOM_CENTER;
    }

    private static final class Event {
        long startMs, endMs;
        String text;
        Style style;
    }

    private final List<Event> mEvents = new ArrayList<Event>();
    private final Map<String, Style> mStyles = new HashMap<String, Style>();
    private float mPlayResY = 288f;
    private int mBoundsHeight;
    private final String mLanguage;

    VideoOverlaySourceASS(FileDescriptor fd, File file, Charset charset) throws IOException {
        parse(CLUtility.readText(fd, charset));
        if (mEvents.isEmpty())
            throw new IOException("No dialogue in " + file);
        mLanguage = CLUtility.getLanguageOfSubtitle(file);
    }

    private void parse(String text) {
        String section = "";
        String[] styleFormat = null;
        String[] eventFormat = null;
        for (String raw : text.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            final String line = raw.trim();
            if (line.startsWith("[")) {
                section = line.toLowerCase(Locale.US);
                continue;
            }
            final int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            final String key = line.substring(0, colon).trim();
            final String value = line.substring(colon + 1).trim();
            if (section.equals("[script info]") && key.equalsIgnoreCase("PlayResY")) {
                try {
                    mPlayResY = Float.parseFloat(value);
                } catch (NumberFormatException ignored) {
                }
            } else if (section.startsWith("[v4") && key.equalsIgnoreCase("Format")) {
                styleFormat = splitFields(value, Integer.MAX_VALUE);
            } else if (section.startsWith("[v4") && key.equalsIgnoreCase("Style") && styleFormat != null) {
                final String[] f = splitFields(value, styleFormat.length);
                final Style style = new Style();
                final String size = field(styleFormat, f, "Fontsize");
                final String align = field(styleFormat, f, "Alignment");
                try {
                    if (size != null)
                        style.fontSize = Float.parseFloat(size);
                    if (align != null)
                        style.alignment = toNumpad(Integer.parseInt(align), section.equals("[v4 styles]"));
                } catch (NumberFormatException ignored) {
                }
                mStyles.put(field(styleFormat, f, "Name"), style);
            } else if (section.equals("[events]") && key.equalsIgnoreCase("Format")) {
                eventFormat = splitFields(value, Integer.MAX_VALUE);
            } else if (section.equals("[events]") && key.equalsIgnoreCase("Dialogue") && eventFormat != null) {
                // The text field is last and may itself hold commas.
                final String[] f = splitFields(value, eventFormat.length);
                final Event e = new Event();
                e.startMs = toMs(field(eventFormat, f, "Start"));
                e.endMs = toMs(field(eventFormat, f, "End"));
                e.style = mStyles.get(field(eventFormat, f, "Style"));
                final String t = field(eventFormat, f, "Text");
                e.text = t == null ? "" : t.replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ");
                if (e.startMs >= 0 && e.endMs > e.startMs)
                    mEvents.add(e);
            }
        }
    }

    private static String[] splitFields(String value, int count) {
        final String[] f = value.split(",", count);
        for (int i = 0; i < f.length; ++i)
            f[i] = i == count - 1 ? f[i] : f[i].trim();
        return f;
    }

    private static String field(String[] format, String[] values, String name) {
        for (int i = 0; i < format.length && i < values.length; ++i) {
            if (format[i].equalsIgnoreCase(name))
                return values[i];
        }
        return null;
    }

    /** SSA (v4) alignment is 1-3 bottom, +4 top, +8 middle; ASS (v4+) is already numpad. */
    private static int toNumpad(int alignment, boolean ssa) {
        if (!ssa)
            return alignment >= 1 && alignment <= 9 ? alignment : VideoOverlay.ALIGN_BOTTOM_CENTER;
        final int column = alignment & 3;
        if (column == 0)
            return VideoOverlay.ALIGN_BOTTOM_CENTER;
        if ((alignment & 8) != 0)
            return column + 3;
        if ((alignment & 4) != 0)
            return column + 6;
        return column;
    }

    /** H:MM:SS.cc to milliseconds; -1 when malformed. */
    private static long toMs(String time) {
        if (time == null)
            return -1;
        final String[] p = time.trim().split("[:.]");
        if (p.length != 4)
            return -1;
        try {
            String frac = p[3];
            while (frac.length() < 3)
                frac += "0";
            return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 1000
                    + Long.parseLong(frac.substring(0, 3));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public Set<Option> getCapabilities() {
        return EnumSet.of(Option.BY_TIME);
    }

    @Override
    public VideoOverlay getOverlayAt(long positionUs, Option option, VideoOverlay reuse) {
        final VideoOverlay overlay = reuse != null ? reuse : new VideoOverlay();
        final long ms = positionUs / 1000L;
        StringBuilder text = null;
        Style style = null;
        for (Event e : mEvents) {
            if (e.startMs <= ms && ms < e.endMs) {
                if (text == null) {
                    text = new StringBuilder(e.text);
                    style = e.style;
                } else {
                    text.append('\n').append(e.text);
                }
            }
        }
        float size = 0f;
        if (style != null && style.fontSize > 0 && mBoundsHeight > 0)
            size = style.fontSize * mBoundsHeight / mPlayResY;
        overlay.setText(text != null ? text.toString() : null, size,
                style != null ? style.alignment : VideoOverlay.ALIGN_BOTTOM_CENTER);
        return overlay;
    }

    @Override
    public void onSizeChanged(Rect bounds) {
        mBoundsHeight = bounds.height();
    }

    /** The script carries its own look; only the overlay size matters. */
    @Override
    public void onStyleChanged(VideoOverlayStyle style) {
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }

    @Override
    public String getContentType() {
        return "text/x-ssa";
    }

    @Override
    public void release() {
        mEvents.clear();
    }
}

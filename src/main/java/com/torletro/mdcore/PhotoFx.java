package com.torletro.mdcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the native photo effects engine (library "photoex", loaded by NativeLibLoader),
 * written plainly in Java: it adjusts a bitmap's levels and colours. A handle holds the picture
 * being enhanced and the effects applied to it; saveImage applies the same effects to the full
 * image file and writes the result.
 * <ul>
 * <li>eFixLighting: gamma that brings the mean luminance to the middle.</li>
 * <li>eContrast: stretches the luminance between the 1st and 99th percentile to the full range.</li>
 * <li>eWhiteBalance: grey world; each channel is scaled to the common mean.</li>
 * <li>eBrightness: shifts the mean luminance to the middle.</li>
 * <li>eFixAll: white balance, contrast, then lighting.</li>
 * </ul>
 */
public final class PhotoFx {
    /**
     * Handle ids mapped to their state. Every access holds the PhotoFx class lock.
     */
    private static final HashMap<Integer, Handle> HANDLES = new HashMap<Integer, Handle>();
    /**
     * Ids start at 1, so 0 can mean "no handle". Ids are not reused after release.
     */
    private static int nextHandle = 1;

    private static final class Handle {
        Bitmap current;
        final ArrayList<EnhanceType> effects = new ArrayList<EnhanceType>();
    }

    private PhotoFx() {
    }

    /** A handle over a copy of the bitmap; 0 when there is no bitmap. */
    public static synchronized int createHandle(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        Handle h = new Handle();
        // Works on a mutable copy, so the handle never changes or recycles the caller's bitmap.
        h.current = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int id = nextHandle++;
        HANDLES.put(id, h);
        return id;
    }

    /** Applies the effect to the handle's picture and returns a new bitmap of the result. */
    public static synchronized Bitmap applyEffect(int handle, EnhanceType effect) {
        Handle h = HANDLES.get(handle);
        // An unknown or released handle, or a null effect, returns null and records nothing.
        if (h == null || effect == null) {
            return null;
        }
        // Effects build on each other: each one is applied to the result of the previous ones.
        h.current = apply(h.current, effect);
        // The order is recorded so saveImage can replay it on the full image.
        h.effects.add(effect);
        // The caller gets its own copy; releaseHandle recycles only h.current.
        return h.current.copy(Bitmap.Config.ARGB_8888, false);
    }

    public static synchronized void releaseHandle(int handle) {
        // Releasing an unknown or already released handle does nothing.
        Handle h = HANDLES.remove(handle);
        if (h != null && h.current != null) {
            h.current.recycle();
        }
    }

    /** Applies the handle's effects to the image at srcPath and writes it to outPath. */
    public static void saveImage(int handle, String srcPath, String outPath) {
        ArrayList<EnhanceType> effects;
        // The lock is held only while the effect list is copied; decoding and writing run without
        // it.
        synchronized (PhotoFx.class) {
            Handle h = HANDLES.get(handle);
            if (h == null) {
                return;
            }
            effects = new ArrayList<EnhanceType>(h.effects);
        }
        // If the source cannot be decoded, nothing is written.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            return;
        }
        // Means and percentiles are computed again on the full image, so the saved result can
        // differ slightly from the preview.
        for (EnhanceType e : effects) {
            bitmap = apply(bitmap, e);
        }
        // A name ending in ".png" (any case) is written as PNG; anything else is written as JPEG.
        // PNG ignores the quality value of 95.
        String lower = outPath.toLowerCase();
        Bitmap.CompressFormat format = lower.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            // When the file cannot be opened, the method returns without reporting it.
            out = new FileOutputStream(outPath);
            bitmap.compress(format, 95, out);
        } catch (IOException e) {
            // nothing written
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Returns a new bitmap; src is neither changed nor recycled.
     */
    static Bitmap apply(Bitmap src, EnhanceType effect) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Holds every pixel at once: a 4000 x 3000 image takes 12,000,000 ints, or 48 MB.
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        switch (effect) {
            case eFixLighting:
                lighting(px);
                break;
            case eContrast:
                contrast(px);
                break;
            case eWhiteBalance:
                whiteBalance(px);
                break;
            case eBrightness:
                brightness(px);
                break;
            case eFixAll:
                whiteBalance(px);
                contrast(px);
                lighting(px);
                break;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int luma(int c) {
        // Rec. 601 weights in thousandths. White gives 255, so the result always fits a 256-entry
        // table.
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }

    private static int clamp(double v) {
        return v < 0 ? 0 : (v > 255 ? 255 : (int) Math.round(v));
    }

    /** Maps every channel through the table. */
    private static void map(int[] px, int[] table) {
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Alpha is kept. Table entries must lie in 0..255, or bits spill into the neighbouring
            // channel.
            px[i] = (c & 0xff000000) | (table[(c >> 16) & 0xff] << 16) | (table[(c >> 8) & 0xff] << 8) | table[c & 0xff];
        }
    }

    private static double meanLuma(int[] px) {
        if (px.length == 0) {
            // An empty picture counts as mid grey, so brightness shifts it by 0.
            return 128;
        }
        long sum = 0;
        for (int c : px) {
            sum += luma(c);
        }
        return (double) sum / px.length;
    }

    private static void lighting(int[] px) {
        double mean = meanLuma(px) / 255.0;
        // Nearly black or white pictures are left as they are, since log(mean) tends to minus
        // infinity or 0 there. Example: a mean of 0.25 gives gamma 0.5, and 0.25^0.5 = 0.5.
        if (mean <= 0.01 || mean >= 0.99) {
            return;
        }
        double gamma = Math.log(0.5) / Math.log(mean);
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            t[i] = clamp(255.0 * Math.pow(i / 255.0, gamma));
        }
        map(px, t);
    }

    private static void contrast(int[] px) {
        if (px.length == 0) {
            return;
        }
        int[] hist = new int[256];
        for (int c : px) {
            hist[luma(c)]++;
        }
        // The cut is 1% of the pixels, e.g. 100 out of 10,000. Below 100 pixels it is 0, so only
        // empty levels at either end are trimmed.
        int cut = px.length / 100;
        int low = 0;
        int acc = 0;
        // low stops at the first level whose count would push the dark tail past the cut; high
        // does the same from the bright end.
        while (low < 255 && acc + hist[low] <= cut) {
            acc += hist[low++];
        }
        int high = 255;
        acc = 0;
        while (high > 0 && acc + hist[high] <= cut) {
            acc += hist[high--];
        }
        // A flat picture is left as it is; this also avoids dividing by zero.
        if (high <= low) {
            return;
        }
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            // Bounds come from luminance, but the table maps each channel. With low 20 and high
            // 220, level 120 becomes 128, below 20 becomes 0 and above 220 becomes 255.
            t[i] = clamp((i - low) * 255.0 / (high - low));
        }
        map(px, t);
    }

    private static void whiteBalance(int[] px) {
        if (px.length == 0) {
            return;
        }
        long r = 0, g = 0, b = 0;
        for (int c : px) {
            r += (c >> 16) & 0xff;
            g += (c >> 8) & 0xff;
            b += c & 0xff;
        }
        double mr = (double) r / px.length, mg = (double) g / px.length, mb = (double) b / px.length;
        double gray = (mr + mg + mb) / 3;
        // A channel with a mean below 1 would get a huge factor, so the picture is left as it is.
        if (mr < 1 || mg < 1 || mb < 1) {
            return;
        }
        // Example: means of 120, 100 and 80 give a grey of 100 and factors of 0.833, 1 and 1.25.
        double fr = gray / mr, fg = gray / mg, fb = gray / mb;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (c & 0xff000000) | (clamp(((c >> 16) & 0xff) * fr) << 16)
                    | (clamp(((c >> 8) & 0xff) * fg) << 8) | clamp((c & 0xff) * fb);
        }
    }

    private static void brightness(int[] px) {
        // Example: a mean luminance of 100 gives a shift of +28 on every channel, clipped at 255.
        int shift = (int) Math.round(128 - meanLuma(px));
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            t[i] = clamp(i + shift);
        }
        map(px, t);
    }
}

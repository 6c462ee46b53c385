/*
 * Renders grid captions into bitmaps wrapped as textures and caches them by caption and width.
 * getLabel reads the font size from spanCount and the colour from itemCount of the current
 * geometry. It ellipsizes the caption to the cell width and centres it horizontally. release
 * empties the cache so later labels are rebuilt.
 */
package com.torletro.mediagrid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.TextPaint;

import com.torletro.mediagrid.render.DynamicTexture;
import com.torletro.mediagrid.render.Texture;

import java.util.HashMap;

/**
 * Draws the captions under the grid cells, styled by the label geometry: spanCount is the font
 * size in pixels and itemCount the text colour. Labels are cached by caption and width.
 */
public final class LabelLayer {
    public boolean showLabel = true;
    public int columns = 1;
    public final LabelHolder labelHolder = new LabelHolder();
    /**
     * The key is caption plus a newline plus width, so "Beach" at 200 px maps to "Beach\n200".
     * Entries stay until release.
     */
    public final HashMap<String, DynamicTexture> labelCache = new HashMap<String, DynamicTexture>();

    /** The geometry the labels are drawn with. */
    public static final class LabelHolder {
        public ItemGeometry geometry;
    }

    public LabelLayer(ItemGeometry geometry) {
        labelHolder.geometry = geometry;
    }

    Texture getLabel(MediaItem item, int width) {
        // Returns null when labels are off, there is no item or caption, or the width is 0 or
        // less.
        if (!showLabel || item == null || TextUtils.isEmpty(item.caption) || width <= 0) {
            return null;
        }
        ItemGeometry g = labelHolder.geometry;
        String key = item.caption + "\n" + width;
        // The whole lookup-and-build step runs under the lock, so concurrent callers build at most
        // one texture per key.
        synchronized (labelCache) {
            DynamicTexture texture = labelCache.get(key);
            if (texture == null) {
                // A missing geometry or a spanCount of 0 or less falls back to 16 px text.
                int size = g != null && g.spanCount > 0 ? g.spanCount : 16;
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(size);
                // An itemCount of 0 counts as unset and gives white text.
                paint.setColor(g != null && g.itemCount != 0 ? g.itemCount : Color.WHITE);
                // The bitmap is 1.5 times the font size tall, so 16 px text gets a 24 px bitmap.
                int height = (int) (size * 1.5f);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                CharSequence text = TextUtils.ellipsize(item.caption, paint, width, TextUtils.TruncateAt.END);
                // The text is centred: at width 200 with text 120 px wide, x = 40. The max keeps x
                // from going negative.
                float x = Math.max(0, (width - paint.measureText(text, 0, text.length())) / 2);
                // The baseline sits at y = size, which leaves the lower third of the bitmap for
                // descenders.
                canvas.drawText(text, 0, text.length(), x, size, paint);
                texture = new DynamicTexture(bitmap);
                labelCache.put(key, texture);
            }
            return texture;
        }
    }

    public void release() {
        synchronized (labelCache) {
            labelCache.clear();
        }
    }
}

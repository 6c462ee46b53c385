package com.torletro.mediagrid;

import android.graphics.Bitmap;

import com.torletro.mediagrid.render.DynamicTexture;
import com.torletro.mediagrid.render.Texture;

/**
 * What one cell shows: its item, its thumbnail and its title label.
 */
final class CellContent {
    final MediaItem item;
    final Texture thumbnail;
    final Texture title;

    private CellContent(MediaItem item, Texture thumbnail, Texture title) {
        this.item = item;
        this.thumbnail = thumbnail;
        this.title = title;
    }

    /** The content of a slot: the cached thumbnail, else the preview, and the label if shown. */
    static CellContent of(Slot slot, LabelLayer labels, int width) {
        if (slot == null) {
            // A missing slot has no content.
            return null;
        }
        Bitmap bitmap = slot.thumbBitmap != null ? slot.thumbBitmap.getBitmap() : null;
        // Falls back to the preview when the thumbnail is missing or recycled. The bitmap may
        // still be null here.
        if ((bitmap == null || bitmap.isRecycled()) && slot.tileBitmap != null) {
            bitmap = slot.tileBitmap.getBitmap();
        }
        // Without a label layer the cell has no title.
        Texture title = labels == null ? null : labels.getLabel(slot.item, width);
        return new CellContent(slot.item, new DynamicTexture(bitmap), title);
    }
}

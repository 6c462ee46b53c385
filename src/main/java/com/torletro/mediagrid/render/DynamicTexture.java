package com.torletro.mediagrid.render;

import android.graphics.Bitmap;

/**
 * A texture over a bitmap made at run time (a decoded thumbnail or a drawn label). A texture
 * without a bitmap is hidden.
 */
public final class DynamicTexture extends Texture {

    public DynamicTexture(Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * A recycled bitmap counts as hidden too.
     */
    public boolean isHidden() {
        return bitmap == null || bitmap.isRecycled();
    }
}

package com.torletro.mediagrid.render;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * A texture decoded from a drawable resource (frames, check boxes of the grid cells).
 */
public final class ResourceTexture extends Texture {

    public ResourceTexture(Context context, int resId) {
        super(decode(context, resId));
    }

    private static android.graphics.Bitmap decode(Context context, int resId) {
        // 0 and -1 mean no resource; the texture then has no bitmap and draws nothing.
        if (resId == 0 || resId == -1) {
            return null;
        }
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void release() {
        // Only drops the reference; the bitmap is not recycled.
        bitmap = null;
    }
}

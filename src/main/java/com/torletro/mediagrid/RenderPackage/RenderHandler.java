package com.torletro.mediagrid.RenderPackage;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A handler on the UI thread; finished loads are applied there and the grid is redrawn.
 */
public class RenderHandler extends Handler {
    private final RenderContext context;

    public RenderHandler(RenderContext context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Every message handled here is followed by a redraw, whatever the message was.
        super.dispatchMessage(msg);
        if (context != null) {
            context.requestRender();
        }
    }
}

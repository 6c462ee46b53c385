package com.torletro.mediagrid.RenderPackage;

import com.torletro.mediagrid.gl.GlView;

/**
 * The view the grid draws into; asking for a render invalidates it.
 */
public final class RenderContext {
    final GlView view;

    public RenderContext(GlView view) {
        this.view = view;
    }

    public void requestRender() {
        // postInvalidate may be called from any thread; without a view this does nothing.
        if (view != null) {
            view.getView().postInvalidate();
        }
    }
}

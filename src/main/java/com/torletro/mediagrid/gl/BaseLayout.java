package com.torletro.mediagrid.gl;

import com.torletro.mediagrid.RenderPackage.RenderLoader;
import com.torletro.mediagrid.RenderPackage.RenderSurface;

/**
 * The content pane of a {@link GlView}: it holds the grid, lays it out in the free area (onLayout)
 * and draws it.
 */
public class BaseLayout {
    private RenderLoader content;

    public void setContentView(RenderLoader content) {
        this.content = content;
    }

    RenderLoader getContentView() {
        return content;
    }

    /**
     * The default onLayout ignores changed and gives the grid the given area.
     */
    final void layout(boolean changed, int left, int top, int right, int bottom) {
        onLayout(changed, left, top, right, bottom);
    }

    /**
     * An override that does not call this leaves the grid with its old area.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (content != null) {
            content.layout(left, top, right, bottom);
        }
    }

    /**
     * With no content nothing is drawn.
     */
    final void render(RenderSurface surface) {
        if (content != null) {
            content.render(surface);
        }
    }
}

package com.torletro.mediagrid.gl;

import android.view.View;

import com.torletro.ads.RefCountedBitmap;

/**
 * The root view of a media grid: it holds the content pane, its background and watermark, and the
 * space kept free around the grid. (Implemented with Canvas drawing.)
 */
public interface GlView {
    View getView();

    void onPause();

    void onResume();

    /**
     * Must be paired with unlockRender; while it is held, frames are skipped and retried.
     */
    void lockRender();

    void unlockRender();

    void setContentPane(BaseLayout pane);

    /**
     * The heights kept free above and below the grid; the view lays the grid out between them.
     */
    void setTopBottomHeight(int top, int bottom);

    void setBackground(RefCountedBitmap bitmap);

    void setWaterMark(RefCountedBitmap bitmap);

    void setOnConfigChangedState(boolean changing);

    void setPaddings(int left, int top, int right, int bottom);

    void refresh();
}

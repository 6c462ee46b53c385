/*
 * Lifecycle contract for a page: activation, configuration-change hooks, resume and pause,
 * background loading, DOM visibility and exit, plus media key handling inherited from
 * MediaKeyListener.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.widget.MediaKeyListener;

public interface Page extends MediaKeyListener {

    void activate();

    int getBGDrawable();

    View getRootView();

    int getHeadBGDrawable();

    void deactivate();

    void preConfigChanged();

    void postConfigChanged();

    void loadBackground(boolean lowQuality);

    void onResume();

    void onPause();

    void exitPage();

    void setDomVisibility(String elementId, boolean visible);
}

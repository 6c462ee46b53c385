/*
 * Dismisses its TutorialOverlay on every touch, returning false so the event stays unconsumed for
 * the view's own handling.
 */
package com.torletro.widget;

import android.view.MotionEvent;
import android.view.View;

public final class DismissTouchListener implements View.OnTouchListener {
    final TutorialOverlay overlay;

    public DismissTouchListener(TutorialOverlay o) {
        overlay = o;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        overlay.dismiss();
        return false;
    }
}

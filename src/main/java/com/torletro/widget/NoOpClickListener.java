/*
 * Click listener that does nothing; setting it makes a view clickable, so that view consumes taps.
 */
package com.torletro.widget;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    final TutorialOverlay overlay;

    public NoOpClickListener(TutorialOverlay o) {
        overlay = o;
    }

    @Override
    public final void onClick(View view) {
    }
}

/*
 * Shows a full-size tutorial layer over a container until the first touch and records in
 * AppPreferences that it has been seen. show inflates and attaches the layer only while the
 * preference says it is unseen, then ties a touch listener to the returned instance. dismiss
 * detaches the layer, marks it seen and clears every reference, after which overlayToRoot does
 * nothing.
 */
package com.torletro.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.AppPreferences;

public final class TutorialOverlay {
    public Context context = null;
    public ViewGroup container = null;
    public View overlayView = null;

    private TutorialOverlay(Context c, ViewGroup v, View o) {
        context = c;
        container = v;
        overlayView = o;
    }

    public final void dismiss() {
        // The seen flag is set before removal, even when the view is already detached.
        AppPreferences.getInstance(context).setTutorialPageIsShown(true);
        if (container != null && overlayView != null) {
            // indexOfChild guards against removing a view this container no longer holds.
            if (container.indexOfChild(overlayView) >= 0) {
                container.removeView(overlayView);
            }
        }
        // Cleared fields make overlayToRoot return early after dismissal.
        this.context = null;
        this.container = null;
        this.overlayView = null;
    }

    /**
     * Moves a shown overlay onto a new root (the page's root after it was rebuilt).
     */
    public final void overlayToRoot(ViewGroup root) {
        // Returns early when already dismissed, when no root is given, or when the overlay is
        // already on that root.
        if (overlayView == null || root == null || root == container) {
            return;
        }
        if (container != null) {
            container.removeView(overlayView);
        }
        root.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container = root;
    }

    public static View inflateOverlay(Context context, ViewGroup parent) {
        // Inflated with no parent, then added so that it fills the parent's width and height.
        View overlayView = View.inflate(context, R.layout.view_tutorial, null);
        parent.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return overlayView;
    }

    public static TutorialOverlay show(Context c, ViewGroup parent) {
        if (c == null || parent == null) {
            // A null context or parent gives null, and so does a tutorial already marked as seen.
            return null;
        }
        TutorialOverlay overlay = null;
        // Locking on parent serializes show calls that share the same container.
        synchronized (parent) {
            if (!AppPreferences.getInstance(c).isTutorialPageShown()) {
                View v = inflateOverlay(c, parent);
                final TutorialOverlay shown = new TutorialOverlay(c, parent, v);
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        shown.dismiss();
                        // Returning false leaves the touch unconsumed, so the view's own click
                        // handling still runs.
                        return false;
                    }
                });
                // An empty click listener makes the overlay clickable, so it absorbs taps instead
                // of passing them to the views beneath.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                    }
                });
                // The same instance is returned, so the touch listener sees any later move of the
                // overlay; dismissing it removes the overlay and marks it seen.
                overlay = shown;
            }
        }


        return overlay;
    }
}

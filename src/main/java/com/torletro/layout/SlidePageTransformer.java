package com.torletro.layout;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages slide over each other: a page leaving to the left also fades a little.
 */
final class SlidePageTransformer implements ViewPager.PageTransformer {
    private final ViewLayoutManager owner;

    SlidePageTransformer(ViewLayoutManager owner) {
        this.owner = owner;
    }

    @Override
    public void transformPage(View page, float position) {
        // position is the page's offset from the centre in page widths. Pages more than one width
        // away are hidden.
        if (position < -1f || position > 1f) {
            page.setAlpha(0f);
        } else if (position <= 0f) {
            // At -0.5 the alpha is 0.75; at -1 it is 0.5.
            page.setAlpha(1f + position * 0.5f);
        } else {
            page.setAlpha(1f);
        }
    }
}

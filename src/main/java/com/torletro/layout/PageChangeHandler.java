package com.torletro.layout;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * Follows the pager's page: when the side panel is shown or left, the side panel's buttons are
 * enabled or disabled and the browser's top bar arrow turns.
 */
final class PageChangeHandler implements ViewPager.OnPageChangeListener {
    private final ViewLayoutManager owner;
    /**
     * Starts at page 0 until setPosition or onPageSelected changes it.
     */
    private int position = 0;

    PageChangeHandler(ViewLayoutManager owner) {
        this.owner = owner;
    }

    void setPosition(int position) {
        this.position = position;
        updateSidePanelState();
    }

    /** True while the pager shows the side panel. */
    boolean isSidePanelPosition() {
        // Looked up among the current page's visible pages, so one index can be the side panel on
        // one page and not on another. Out-of-range positions count as not the side panel.
        ArrayList<PageType> pages = owner.getVisiblePages(owner.currentPage);
        return position >= 0 && position < pages.size() && pages.get(position) == PageType.SidePanel;
    }

    private void updateSidePanelState() {
        boolean side = isSidePanelPosition();
        owner.enableSidePanelClick(side);
        // Only pages that implement NavigationHost have an arrow to turn.
        if (owner.currentController instanceof NavigationHost) {
            ((NavigationHost) owner.currentController).changeArrow(side);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

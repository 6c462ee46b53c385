/*
 * UI-thread half of ViewLayoutManager.navigateTo. By the time this task runs, the manager already
 * points at the new page and controller. The task deactivates the pages that were visible around
 * the old page, activates and lays out the new set, and fires the navigation callback. When the
 * new page is a browser on the cloud source, it also checks sign-in, and a failed check falls back
 * to the local device.
 */
package com.torletro.layout;

import com.torletro.browser.BrowserView;
import com.torletro.media.MediaSource;

import java.util.ArrayList;

final class NavigateRunnable implements Runnable {
	final ViewLayoutManager owner;
	final NavState navigation;
	final PageType page;
	
	/**
	 * oldPage is the page that was current before navigateTo changed it. It is null on the first
	 * navigation, which gives an empty list, so nothing is deactivated.
	 */
	NavigateRunnable(ViewLayoutManager owner, PageType oldPage, NavState navCallback) {
		this.owner = owner;
		this.page = oldPage;
		this.navigation = navCallback;
	}

    @Override
    public void run() {
        // deactivate all views
        ArrayList<PageType> viewList = owner.getVisiblePages(page);
        // Only pages listed around the old page are deactivated; controllers outside that list
        // keep their state.
        for (PageType pageName : viewList) {
            Page controller = (Page) owner.controllerMap.get(pageName);
            if (null != controller) {
                controller.deactivate();
            }
        }

        // refresh views
        owner.activateControllers();
        // Controllers are activated before their views are put back into the pager.
        owner.refreshPageViews();

        // callback navigation function
        if (null != navigation) {
            navigation.instantCallback();
        }

        if (owner.currentController != null && owner.currentController instanceof BrowserView
                && ((BrowserView) owner.currentController).getMediaSource() == MediaSource.CL_Cloud) {
            owner.cloudManager.isSignedIn(true, new NavigateCloudCallback(this));
        }
    }
    
}

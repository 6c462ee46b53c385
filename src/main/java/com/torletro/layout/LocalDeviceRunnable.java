/*
 * UI-thread task queued by ViewLayoutManager.gotoLocalDevice. When the current page is a browser,
 * it switches that page to the local device listing and slides the pager back to the page's own
 * slot.
 */
package com.torletro.layout;

import com.torletro.browser.BrowserView;

final class LocalDeviceRunnable implements Runnable {
	final ViewLayoutManager owner;

    LocalDeviceRunnable(ViewLayoutManager owner) {
    	this.owner = owner;
	}

	@Override
    public void run() {
        // update file listing
        if (null != owner.currentController && owner.currentController instanceof BrowserView) {
            ((BrowserView) owner.currentController).gotoLocalDevice();
            // currentIndex is the slot refreshPageViews recorded for the current page, so this
            // moves the pager off the home page or the side panel.
            owner.pager.setCurrentItem(owner.currentIndex, true);
        }
    }
}

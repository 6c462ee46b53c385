/*
 * UI-thread task queued by ViewLayoutManager.setDomVisibility. It forwards a DOM element id and a
 * visibility flag to whichever page is current when the task runs, not when it was queued.
 */
package com.torletro.layout;

import android.util.Log;

final class DomVisibilityRunnable implements Runnable {
	final ViewLayoutManager owner;
	final String domId;
	final boolean visible;
	
    DomVisibilityRunnable(final ViewLayoutManager owner, final String domId, final boolean visible) {
    	this.owner = owner;
    	this.domId = domId;
    	this.visible = visible;
	}
	@Override
	public void run() {
		// Errors from the page are logged and not rethrown, so they do not leave run and reach the
		// UI thread's message loop.
		try {
			if (null != owner.currentController) {
				owner.currentController.setDomVisibility(domId, visible);
			}
		} catch (Throwable e) {
			Log.e(ViewLayoutManager.LOG_TAG, "setDomVisibility: Error: " + e.getLocalizedMessage(), e);
		}
	}
}

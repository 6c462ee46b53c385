/*
 * UI-thread task queued by ViewLayoutManager.reloadBG. It asks the current page, if any, to load
 * its background again and passes false, the value activateControllers uses when no configuration
 * change is in progress.
 */
package com.torletro.layout;

import android.util.Log;

final class ReloadBgRunnable implements Runnable {
	final ViewLayoutManager owner;

    ReloadBgRunnable(ViewLayoutManager owner) {
    	this.owner = owner;
	}
    @Override
    public void run()
    {
        if (null != owner.currentController) {
        	Log.d(ViewLayoutManager.LOG_TAG, "reloadBG");
            owner.currentController.loadBackground(false);
        }
    }
}

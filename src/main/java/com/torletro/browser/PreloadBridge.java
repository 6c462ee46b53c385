/*
 * Implements PreloadCallback for the BrowserView owner. A data request becomes a call to the
 * module's endOfDataHandler script function, with the start and end indexes as strings. Layout and
 * item-count changes are posted to the UI thread, where they reset the grid height or show the
 * content browser.
 */
package com.torletro.browser;

import android.util.Log;

import com.torletro.huf4android.HufHost;

final class PreloadBridge implements PreloadCallback {
    final BrowserView owner;
    
    PreloadBridge(BrowserView owner) {
        this.owner = owner;
    }
    
	@Override
	public final void onEndOfData(int start, int end) {
			Log.i(BrowserView.TAG,"OnGetPreload");	
		// For example, a request for items 50 to 100 sends {"50", "100"}.
		String[] datas = new String[] { String.valueOf(start), String.valueOf(end) };
		HufHost.callJSFunction(owner.mHufHost, owner.getTopBarSpec().moduleName + ".endOfDataHandler", datas);
	}

	@Override
	public final void onLayoutChanged() {
		// Work that touches views runs through the host's UI thread instead of the caller's
		// thread.
		HufHost.runOnUiThread(owner.mHufHost, new Runnable() {
			@Override
			public final void run() {
				Log.i(BrowserView.TAG,"OnLayout/OnOrientation");
				owner.resetGridHeight();
			}
		});
	}

	@Override
	public final void onItemCountChanged() {
		HufHost.runOnUiThread(owner.mHufHost, new Runnable() {
			@Override
			public final void run() {
				Log.i(BrowserView.TAG,"OnItemCountChanged");
				// The flag is cleared before showContentBrowser runs, so that call sees it as
				// false.
				owner.textViewShown = false;
				owner.showContentBrowser();
			}
		});
    }
}

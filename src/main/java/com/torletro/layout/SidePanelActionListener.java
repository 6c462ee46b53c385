/*
 * Translates side panel events into actions on the current page and on the progress dialogs. The
 * generic state callbacks serve as location choices: onStart goes to the local device, onStop to
 * the cloud, onPause to home media, onResume refreshes, and onRelease pushes the About page. The
 * three location choices act only when the current page is a NavigationHost. Each logs an
 * analytics event naming the target and the page, then slides the pager from the panel back to the
 * current page. The progress callbacks forward upload and buffer counts to the owner's dialogs and
 * close a dialog on success.
 */
package com.torletro.layout;

import com.torletro.ads.FlurryAnalytics;

import java.util.HashMap;

final class SidePanelActionListener implements StateListener {
	final ViewLayoutManager owner;

    SidePanelActionListener(ViewLayoutManager owner) {
    	this.owner = owner;
	}

	@Override
    public void onStart() {
        // Pages that cannot switch location ignore the choice completely, including the pager
        // scroll.
        if (null != owner.currentController && owner.currentController instanceof NavigationHost) {
            // The event is logged only when the page type is known; the location switch itself
            // does not depend on it.
            if (null != owner.currentPage) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Target", "Local");
                params.put("Page", owner.currentPage.getName());
                FlurryAnalytics.logEvent("[SidePanel]GoToLocation", params);
            }
            ((NavigationHost) owner.currentController).gotoLocalDevice();
            // Sliding back to currentIndex, the slot refreshPageViews recorded for the current
            // page, closes the panel after the choice.
            owner.pager.setCurrentItem(owner.currentIndex, true);
        }
    }

    @Override
    public void onStop() {
        if (null != owner.currentController && owner.currentController instanceof NavigationHost) {
            if (null != owner.currentPage) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Target", "Cloud");
                params.put("Page", owner.currentPage.getName());
                FlurryAnalytics.logEvent("[SidePanel]GoToLocation", params);
            }
            ((NavigationHost) owner.currentController).gotoCLCloud();
            owner.pager.setCurrentItem(owner.currentIndex, true);
        }
    }

    @Override
    public void onPause() {
        // Same steps as the two choices above, with HomeMedia as the logged target.
        if (null != owner.currentController && owner.currentController instanceof NavigationHost) {
            if (null != owner.currentPage) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Target", "HomeMedia");
                params.put("Page", owner.currentPage.getName());
                FlurryAnalytics.logEvent("[SidePanel]GoToLocation", params);
            }
            ((NavigationHost) owner.currentController).gotoHomeMedia();
            owner.pager.setCurrentItem(owner.currentIndex, true);
        }
    }

    @Override
    public void onResume() {
        // Unlike the three location choices, refresh logs no analytics event.
        if (null != owner.currentController && owner.currentController instanceof NavigationHost) {
            ((NavigationHost) owner.currentController).doRefresh();
            owner.pager.setCurrentItem(owner.currentIndex, true);
        }
    }

    @Override
    public void onRelease() {
        // About is pushed by name through the normal navigation stack, so a later popView removes
        // it like any other page.
        owner.pushView(PageType.About.getName());
    }

    @Override
    public void onProgress(int totalTasks, int completedTasks, double progressPercentage) {
        // Every upload progress tick first moves the pager to the current page, then shows or
        // updates the upload dialog, which sets uploadDialogShowing again.
        owner.pager.setCurrentItem(owner.currentIndex, true);
        owner.popUploadProgressDialog(totalTasks, completedTasks, progressPercentage);
    }

    @Override
    public void onProgressFinal(int totalTasks, int completedTasks, double progressPercentage, boolean success) {

        // update progress
        if (owner.uploadDialogShowing) {
            // The final numbers are drawn only while the flag is still set. After either dialog
            // button clears the flag, the dialog does not come back.
            owner.popUploadProgressDialog(totalTasks, completedTasks, progressPercentage);
        }

        // hide progress bar when done
        if (success) {
            // Only a successful finish dismisses the dialog here; after a failure this method
            // leaves it open with its last numbers.
            if (owner.uploadDialogShowing) {
                owner.hufHost.getHufPalCore().dismissProgressDialog();
                owner.uploadDialogShowing = false;

            }
        }
    }

    @Override
    public void onBuffer(int totalTasks, int completedTasks, double progressPercentage) {
        // The buffer callbacks are the download counterparts of the progress callbacks. They
        // follow the same steps, using the download dialog and downloadDialogShowing.
        owner.pager.setCurrentItem(owner.currentIndex, true);
        owner.popDownloadProgressDialog(totalTasks, completedTasks, progressPercentage);
    }

    @Override
    public void onBufferFinal(int totalTasks, int completedTasks, double progressPercentage, boolean success) {

        // update progress
        if (owner.downloadDialogShowing) {
            owner.popDownloadProgressDialog(totalTasks, completedTasks, progressPercentage);
        }

        // hide progress bar when done
        if (success) {
            // As with uploads, only success dismisses the download dialog and clears its flag.
            if (owner.downloadDialogShowing) {
                owner.hufHost.getHufPalCore().dismissProgressDialog();
                owner.downloadDialogShowing = false;

            }
        }
    }
}

/*
 * Dialog button handler passed as the second listener of the download progress dialog. It clears
 * the owner's downloadDialogShowing flag, then cancels manual-mode download tasks and releases the
 * download manager when one is available.
 */
package com.torletro.layout;

import android.content.DialogInterface;

import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {
	final ViewLayoutManager owner;

    DownloadConfirmListener(ViewLayoutManager owner) {
    	this.owner = owner;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is cleared before the manager lookup, so it is reset even when no manager
        // exists.
        owner.downloadDialogShowing = false;

        DownloadManager dMgr = DownloadManager.getInstance();
        if (null != dMgr) {
            dMgr.cancelTasks(DownloadMode.MANUAL);
            dMgr.release();
        }
    }
}

/*
 * Dialog button handler passed as the second listener of the upload progress dialog. It clears
 * uploadDialogShowing, then cancels manual-mode uploads through the upload manager for the owner's
 * host when one exists.
 */
package com.torletro.layout;

import android.content.DialogInterface;

import com.torletro.spark.upload.UploadMode;
import com.torletro.spark.upload.UploadManager;

final class UploadConfirmListener implements DialogInterface.OnClickListener {
	final ViewLayoutManager owner;

    UploadConfirmListener(ViewLayoutManager owner) {
    	this.owner = owner;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is cleared before the manager lookup, so it is reset even when no manager is
        // available.
        owner.uploadDialogShowing = false;

        UploadManager uMgr = UploadManager.getInstance(owner.hufHost);
        if (null != uMgr) {
            uMgr.cancel(UploadMode.MANUAL);
        }
    }
}

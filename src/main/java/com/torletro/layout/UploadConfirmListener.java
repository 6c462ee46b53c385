package com.torletro.layout;

import android.content.DialogInterface;

import com.torletro.spark.upload.UploadMode;
import com.torletro.spark.upload.UploadManager2;

/**
 * Clears the flag and cancels all manual upload tasks; automatic uploads are left running.
 */
final class UploadConfirmListener implements DialogInterface.OnClickListener {
	final ViewLayoutManager owner;

    UploadConfirmListener(ViewLayoutManager owner) {
    	this.owner = owner;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
        owner.uploadDialogShowing = false;

        UploadManager2 uMgr = UploadManager2.getInstance(owner.hufHost);
        if (null != uMgr) {
            uMgr.cancel(UploadMode.MANUAL);
        }
    }
}

/*
 * Dialog button handler that only clears the owner's uploadDialogShowing flag, so final progress
 * updates stop redrawing the upload dialog. No upload task is touched.
 */
package com.torletro.layout;

import android.content.DialogInterface;

final class UploadCancelListener implements android.content.DialogInterface.OnClickListener {
	final ViewLayoutManager owner;

    UploadCancelListener(ViewLayoutManager owner) {
    	this.owner = owner;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
        owner.uploadDialogShowing = false;
    }
}

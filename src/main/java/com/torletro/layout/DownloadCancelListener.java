/*
 * Dialog button handler that only clears the owner's downloadDialogShowing flag, so final buffer
 * updates stop redrawing the dialog. It does not touch any download task.
 */
package com.torletro.layout;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnClickListener {
	final ViewLayoutManager owner;

    DownloadCancelListener(ViewLayoutManager owner) {
    	this.owner = owner;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
        owner.downloadDialogShowing = false;
    }
}

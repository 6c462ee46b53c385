/*
 * Sign-in check callback that starts photo auto upload when the check succeeds and enabling was
 * requested, and stops it in every other case.
 */
package com.torletro.layout;

import com.torletro.callback.AsyncCallback;
import com.torletro.spark.upload.AutoUploadWatcher;

final class PhotoAutoUploadCallback extends AsyncCallback
{

	@Override
	public final void onSuccess(Object target)
	{
		setPhotoAutoUpload(enabled);
	}

	@Override
	public final void onFailure(Object t)
	{
		// A failed check stops photo auto upload whatever value was requested, although the
		// preference has already been saved.
		setPhotoAutoUpload(false);
	}

	final boolean enabled;
	final CloudSettingPage outerPage;
	final AutoUploadWatcher uploader;

	PhotoAutoUploadCallback(CloudSettingPage page, AutoUploadWatcher manager, boolean enable)
	{
		outerPage = page;
		uploader = manager;
		enabled = enable;
	}

	private void setPhotoAutoUpload(boolean enable) {
		if (enable)
			uploader.startPhotoAutoUpload();
		else
			uploader.stopPhotoAutoUpload();
	}
}

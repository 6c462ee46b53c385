package com.torletro.layout;

import com.torletro.callback.AsyncCallback;
import com.torletro.spark.upload.AutoUploadWatcher;

// Referenced classes of package com.torletro.layout:
//            CloudSettingPage

final class CloudSettingPage$7 extends AsyncCallback
{

	@Override
	public final void onSuccess(Object target)
	{
		setPhotoAutoUpload(enabled);
	}

	/**
	 * A failed sign-in check stops photo auto upload even when the user enabled it. The stored
	 * preference keeps the user's choice.
	 */
	@Override
	public final void onFailure(Object t)
	{
		setPhotoAutoUpload(false);
	}

	final boolean enabled;
	final CloudSettingPage outerPage;
	final AutoUploadWatcher uploader;

	CloudSettingPage$7(CloudSettingPage cloudsettingpage, AutoUploadWatcher uploadmanager, boolean flag)
	{
		outerPage = cloudsettingpage;
		uploader = uploadmanager;
		enabled = flag;
	}

	private void setPhotoAutoUpload(boolean enable) {
		if (enable)
			uploader.startPhotoAutoUpload();
		else
			uploader.stopPhotoAutoUpload();
	}
}

/*
 * Receives the result of the sign-in check that ViewLayoutManager.doPostSignInProcess starts. On
 * success it refreshes the cloud setting page's toggles, when that controller exists, and then
 * lets the owner decide whether to show the one-time auto-upload reminder. On failure it only
 * logs.
 */
package com.torletro.layout;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.CloudException;

final class CloudOpsCallback extends AsyncCallback {
	final ViewLayoutManager owner;

    CloudOpsCallback(ViewLayoutManager owner) {
    	this.owner = owner;
	}

	@Override
    public void onSuccess(Object result) {
        // Refresh cloud status
        CloudSettingPage cloudSettingPage = (CloudSettingPage) owner.getController(PageType.CloudSetting);
        if (null != cloudSettingPage) {
            cloudSettingPage.refreshToggles();
        }

        // If not reminded for auto upload ..
        owner.checkAutoUploadReminder(owner.hufHost);
    }

    @Override
    public void onFailure(Object result) {
        // Failure results are expected to be CloudException; a result of any other type makes this
        // cast throw.
        CloudException ex = (CloudException) result;
        Log.e(ViewLayoutManager.LOG_TAG, "doCloudOperations failed", ex);
    }
}

/*
 * Handles the sign-in check that NavigateRunnable starts when the new page browses the cloud
 * source. Success does nothing; failure sends the manager back to the local device listing.
 */
package com.torletro.layout;

import com.torletro.callback.AsyncCallback;

final class NavigateCloudCallback extends AsyncCallback {
	final NavigateRunnable owner;

    NavigateCloudCallback(NavigateRunnable owner) {
    	this.owner = owner;
	}

	@Override
    public void onSuccess(Object result) {
    }

    @Override
    public void onFailure(Object result) {
        // owner is the NavigateRunnable, and its own owner is the ViewLayoutManager that performs
        // the switch.
        owner.owner.gotoLocalDevice();
    }
}

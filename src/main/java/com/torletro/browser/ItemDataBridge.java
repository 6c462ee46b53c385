/*
 * Maps DataRequestHandler calls onto the owner's cloud client. Download and sync pass straight
 * through. getSyncState fetches the playlist's metadata and turns that result into a sync state,
 * or a failure, for the caller's callback.
 */
package com.torletro.browser;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.SyncState;

/**
 * Serves playlist requests through the owner's cloud client.
 */
final class ItemDataBridge implements DataRequestHandler {
    final BrowserView owner;

    ItemDataBridge(BrowserView owner) {
        this.owner = owner;
    }

    @Override
    public final void downloadPlaylist(String playlistPath) {
        owner.cloudClient.downloadPlaylist(playlistPath);
    }

    @Override
    public final void syncPlaylist(String playlistPath, SyncState state) {
    	owner.cloudClient.syncPlaylist(playlistPath, state);        	
    }

	@Override
	public final void getSyncState(String playlistPath, final AsyncCallback callback) {
    	// A metadata result is turned into its sync state for the caller. A null result is
    	// reported as a failure with a null argument, so the caller must handle a null failure
    	// payload.
    	owner.cloudClient.getMetadata(playlistPath, new AsyncCallback() {

			@Override
			public final void onSuccess(Object result) {
    			FileItem file = (FileItem) result;
    			if (file != null)
					callback.notifySuccess(file.getSyncState());
    			else
					callback.notifyFailure(null);
			}

			@Override
			public final void onFailure(Object result) {
				// The failure payload is cast to CloudException before it is passed on, so the
				// client must report failures with a CloudException or null, or this cast throws.
				CloudException ex = (CloudException) result;
				callback.notifyFailure(ex);
			}	    	
	    });    	
	}
}

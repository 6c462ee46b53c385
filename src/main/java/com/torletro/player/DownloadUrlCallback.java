/*
 * Completes the cloud branch of AudioPlayer.play: on success the fetched URL is prepared, and on
 * failure the cloud error is mapped to a failure message. Results apply only while the token given
 * at construction is still the player's pendingToken, so a newer play call silences older
 * requests.
 */
package com.torletro.player;

import android.net.Uri;
import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;

final class DownloadUrlCallback
		extends AsyncCallback {
	final AudioPlayer player;
	final CloudManager cloudClient;
	final String requestToken;
	private String expectedToken;

	DownloadUrlCallback(AudioPlayer owner, String token, CloudManager client) {
		player = owner;
		this.requestToken = token;
		cloudClient = client;
		expectedToken = requestToken;
	}

	@Override
	public final void onFailure(Object paramObject) {
		CloudException localCloudException = (CloudException) paramObject;
		// The cloud client is released on both outcomes, before the token check.
		cloudClient.release();
		// Only react if no newer request has been started since.
		if (expectedToken == player.pendingToken.get()) {
			String str = "Playback fail";
			// Any other error code keeps the generic Playback fail message.
			switch (localCloudException.errorCode) {
				case INVALID_ACCESS_TOKEN:
					str = "Invalid_Access_Token";
					break;
				case PATH_NOT_EXISTED:
					str = "Cloud_Path_Not_Exist";
					break;
				default:
					Log.v(AudioPlayer.TAG, "Unhandled cloud exception type: " + localCloudException.errorCode);
					break;
			}
			player.reportFailure(str);
		}
	}

	@Override
	public final void onSuccess(Object paramObject) {
		String str = (String) paramObject;
		cloudClient.release();
		if (expectedToken == player.pendingToken.get()) {
			player.prepareSource(Uri.parse(str));
		}
	}
}

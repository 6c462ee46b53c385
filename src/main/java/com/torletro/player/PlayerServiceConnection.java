/*
 * Links AudioPlayer to MusicService. On connect it stores the control interface and registers the
 * player's callback; on disconnect it clears the reference, so play fails until the service
 * reconnects.
 */
package com.torletro.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

final class PlayerServiceConnection
		implements ServiceConnection {
	final AudioPlayer player;

	PlayerServiceConnection(AudioPlayer owner) {
		player = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
		player.playerControl = PlayerServiceStub.asInterface(paramIBinder);
		// Registration is skipped when no control interface was obtained.
		if (player.playerControl != null) {
			try {
				player.playerControl.addCallback(player.callback);
			} catch (RemoteException localRemoteException) {
				Log.e(AudioPlayer.TAG, "addCallback", localRemoteException);
			}
		}
		Log.v(AudioPlayer.TAG, "onServiceConnected: " + String.valueOf(player.playerControl));
	}

	@Override
	public final void onServiceDisconnected(ComponentName paramComponentName) {
		Log.v(AudioPlayer.TAG, "onServiceDisconnected");
		player.playerControl = null;
	}
}

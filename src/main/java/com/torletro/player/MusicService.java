/*
 * Android service that owns the MediaPlayer used for audio playback; bound clients get a
 * MusicServiceBinder that creates and drives it. The listeners set holds callbacks added through
 * the binder, and the dispatcher is the object initPlayer attaches to the MediaPlayer.
 */
package com.torletro.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MusicService extends Service {
	static final String TAG = MusicService.class.getSimpleName();
	Set listeners;
	PlayerServiceStub binder;
	MediaPlayer player;
	PlayerEventDispatcher listener;

	public MusicService() {
		this.listeners = new HashSet();
		this.binder = new MusicServiceBinder(this);
		this.player = null;
		this.listener = new PlayerEventDispatcher(this, (byte) 0);
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		Log.v(TAG, "onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	@Override
	public void onLowMemory() {
		Log.v(TAG, "onLowMemory");
	}
}

/*
 * Binder the service hands to bound clients, translating each control call onto the service's
 * current MediaPlayer. initPlayer must run before setDataSource; until then the control methods do
 * nothing and the position and duration queries return 0. Preparation is asynchronous, so
 * setDataSource returns before the player is ready, and readiness is signalled through the
 * listener attached in initPlayer.
 */
package com.torletro.player;

import android.app.Notification;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.torletro.huf4android.App;

final class MusicServiceBinder
		extends PlayerServiceStub {
	final MusicService service;

	MusicServiceBinder(MusicService owner) {
		service = owner;
	}

	@Override
	public final void addCallback(PlaybackListener paramPlaybackListener) {
		// Listeners are held in a HashSet, so adding the same one twice keeps a single entry.
		service.listeners.add(paramPlaybackListener);
	}

	@Override
	public final void removeCallback(PlaybackListener paramPlaybackListener) {
		service.listeners.remove(paramPlaybackListener);
	}

	/** Releases any previous player and creates a new one wired to the service's event dispatcher. */
	@Override
	public final void initPlayer() {
		// Releasing the old player first keeps at most one MediaPlayer alive per service.
		if (service.player != null) {
			service.player.release();
			service.player = null;
		}
		service.player = new MediaPlayer();
		// Keeps the CPU awake during playback; it needs the WAKE_LOCK permission.
		service.player.setWakeMode(App.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
		// Every player event goes to the same dispatcher object, which serves all six listener
		// interfaces.
		service.player.setOnCompletionListener(service.listener);
		service.player.setOnBufferingUpdateListener(service.listener);
		service.player.setOnSeekCompleteListener(service.listener);
		service.player.setOnErrorListener(service.listener);
		service.player.setOnPreparedListener(service.listener);
		service.player.setOnInfoListener(service.listener);
	}

	@Override
	public final void startForegroundNotification(int paramInt, Notification paramNotification) {
		service.startForeground(paramInt, paramNotification);
	}

	@Override
	public final void stopForegroundNotification(boolean paramBoolean) {
		service.stopForeground(paramBoolean);
	}

	@Override
	public final void setDataSource(Uri paramUri)
			throws RemoteException {
		// With no player, nothing is prepared and no error is raised.
		if (service.player != null) {
			service.player.setAudioStreamType(3);
			try {
				service.player.setDataSource(App.getContext(), paramUri);
				service.player.prepareAsync();
			} catch (Exception localException) {
				Log.e(MusicService.TAG, "setDataSorce", localException);
				// Errors from setDataSource or prepareAsync surface as RemoteException, which
				// AudioPlayer.prepareSource catches and reports as a playback failure.
				throw new RemoteException();
			}
		}
	}

	@Override
	public final int getCurrentPosition() {
		return service.player == null ? 0 : service.player.getCurrentPosition();
	}

	@Override
	public final int getDuration() {
		return service.player == null ? 0 : service.player.getDuration();
	}

	@Override
	public final void start() {
		if (service.player != null) {
			service.player.start();
		}
	}

	@Override
	public final void stop() {
		if (service.player != null) {
			service.player.stop();
		}
	}

	@Override
	public final void pause() {
		if (service.player != null) {
			service.player.pause();
		}
	}

	@Override
	public final void seekTo(int paramInt) {
		if (service.player != null) {
			service.player.seekTo(paramInt);
		}
	}
}

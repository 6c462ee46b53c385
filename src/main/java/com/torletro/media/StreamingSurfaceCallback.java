package com.torletro.media;

import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

/**
 * Wakes the session's prepareVideoPresenter() wait once a surface exists. The session is held
 * weakly so the holder does not keep a released session alive.
 */
class StreamingSurfaceCallback implements SurfaceHolder.Callback {
	private final WeakReference<NetworkStreamingSession> mSession;

	StreamingSurfaceCallback(NetworkStreamingSession session) {
		mSession = new WeakReference<NetworkStreamingSession>(session);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		final NetworkStreamingSession session = mSession.get();
		// Once the session has been collected there is nothing left to wake.
		if (session != null) {
			// notifyAll needs the session's monitor, or it throws IllegalMonitorStateException.
			synchronized (session) {
				session.notifyAll();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}

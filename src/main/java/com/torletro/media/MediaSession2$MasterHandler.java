package com.torletro.media;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on the master thread, so init, input feeding, seeks and track switches are serialized.
 * MediaSession2 sends these codes as bare numbers, so the values must stay in step.
 */
class MediaSession2$MasterHandler implements Handler.Callback {
	private static final int PROCESS_INPUT = 1;
	/**
	 * SEEK carries a SeekCommand in obj. SELECT_TRACK carries the track index in arg1 and its
	 * MediaFormat in obj.
	 */
	private static final int SEEK = 2;
	private static final int SEEK_DONE = 3;
	private static final int START_VIDEO = 4;
	private static final int START_AUDIO = 5;
	private static final int SELECT_TRACK = 6;
	/**
	 * Passes arg1 to the extractor; pause() sends 1.
	 */
	private static final int CHANGE_STATUS = 7;
	private static final int INIT = 1000;
	final MediaSession2 session;

	MediaSession2$MasterHandler(MediaSession2 session) {
		this.session = session;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		switch (what) {
			case INIT:
				session.init();
				return true;
			case PROCESS_INPUT:
				session.onProcessInput();
				return true;
			case SEEK:
				session.onSeekInput((MediaSession2$SeekCommand) msg.obj);
				return true;
			case SEEK_DONE:
				session.finishSeekIfNecessary();
				return true;
			case START_VIDEO:
				session.postNextVideoEvent(0);
				return true;
			case START_AUDIO:
				session.postNextAudioEvent(0);
				return true;
			case SELECT_TRACK:
				session.onSelectAudioTrack(msg.arg1, (MediaFormat) msg.obj);
				return true;
			case CHANGE_STATUS:
				session.onStatusChanged(msg.arg1);
				return true;
		}
		return false;
	}
}

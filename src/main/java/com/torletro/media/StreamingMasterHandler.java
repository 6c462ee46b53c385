package com.torletro.media;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on the master thread, so init, input feeding, seeks and track switches are serialized.
 */
class StreamingMasterHandler implements Handler.Callback {
	static final int PROCESS_INPUT = 1;
	/**
	 * SEEK carries a StreamingSeekCommand in obj. SELECT_TRACK carries the track index in arg1 and its
	 * MediaFormat in obj.
	 */
	static final int SEEK = 2;
	static final int SEEK_DONE = 3;
	static final int START_VIDEO = 4;
	static final int START_AUDIO = 5;
	static final int SELECT_TRACK = 6;
	/**
	 * Passes arg1 to the extractor; pause() sends 1.
	 */
	static final int CHANGE_STATUS = 7;
	/**
	 * Kept apart from the 1 to 7 range used by the other codes.
	 */
	static final int INIT = 1000;
	final NetworkStreamingSession session;

	StreamingMasterHandler(NetworkStreamingSession session) {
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
				// obj must be a StreamingSeekCommand, or the cast throws ClassCastException on the
				// master thread.
				session.onSeekInput((StreamingSeekCommand) msg.obj);
				return true;
			case SEEK_DONE:
				session.finishSeekIfNecessary();
				return true;
			case START_VIDEO:
				// START_VIDEO and START_AUDIO each post the first event of their loop with
				// argument 0.
				session.postNextVideoEvent(0);
				return true;
			case START_AUDIO:
				session.postNextAudioEvent(0);
				return true;
			case SELECT_TRACK:
				// obj must be a MediaFormat or null, or the cast throws.
				session.onSelectAudioTrack(msg.arg1, (MediaFormat) msg.obj);
				return true;
			case CHANGE_STATUS:
				session.onStatusChanged(msg.arg1);
				return true;
		}
		// Unknown codes fall through to the Handler's own handleMessage.
		return false;
	}
}

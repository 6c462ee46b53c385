package com.torletro.media;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the video thread. onVideoEvent re-posts PROCESS_VIDEO itself while playing.
 */
class StreamingVideoHandler implements Handler.Callback {
	static final int PROCESS_VIDEO = 1;
	final NetworkStreamingSession session;

	StreamingVideoHandler(NetworkStreamingSession session) {
		this.session = session;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any other code returns false so the Handler's own handleMessage gets it.
		if (msg.what == PROCESS_VIDEO) {
			session.onVideoEvent();
			return true;
		}
		return false;
	}
}

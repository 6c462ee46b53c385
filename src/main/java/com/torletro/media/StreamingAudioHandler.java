/*
 * Routes audio-thread messages to the session: PROCESS_AUDIO runs one audio event, which re-posts
 * itself while playing, and FLUSH flushes the audio decoder. Any other code returns false as
 * unhandled.
 */
package com.torletro.media;

import android.os.Handler;
import android.os.Message;

class StreamingAudioHandler implements Handler.Callback {
	static final int PROCESS_AUDIO = 1;
	private static final int FLUSH = 2;
	final NetworkStreamingSession session;

	StreamingAudioHandler(NetworkStreamingSession session) {
		this.session = session;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		switch (what) {
			case PROCESS_AUDIO:
				session.onAudioEvent();
				return true;
			case FLUSH:
				session.flushAudio();
				return true;
		}
		return false;
	}
}

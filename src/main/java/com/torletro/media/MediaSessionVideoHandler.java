/*
 * Dispatches messages on the session's video thread: INIT runs the preparation in init(),
 * PROCESS_VIDEO runs one onVideoEvent() tick, and any other code is left unhandled by returning
 * false.
 */
package com.torletro.media;

import android.os.Handler;
import android.os.Message;

class MediaSessionVideoHandler implements Handler.Callback {
    static final int PROCESS_VIDEO = 1;
    static final int INIT = 2;

    final MediaSession session;

    MediaSessionVideoHandler(MediaSession session) {
        this.session = session;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case PROCESS_VIDEO:
            session.onVideoEvent();
            break;

        case INIT:
            session.init();
            break;

        default:
            return false;
        }
        return true;
    }
}

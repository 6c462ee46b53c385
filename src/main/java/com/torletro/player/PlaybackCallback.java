package com.torletro.player;

import android.os.Binder;
import android.os.IBinder;

/**
 * Base of a client's event callback: a Binder that the service holds as a PlaybackListener.
 */
public abstract class PlaybackCallback extends Binder implements PlaybackListener {
    static final String DESCRIPTOR = "com.torletro.player.PlaybackListener";

    public PlaybackCallback() {
        // Registered under DESCRIPTOR, so a same-process queryLocalInterface returns this object
        // itself.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}

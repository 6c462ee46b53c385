package com.torletro.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The service side of the binder: MusicService returns one from onBind. The service runs in the
 * app's own process, so a client gets the same object back through asInterface.
 */
public abstract class PlayerServiceStub extends Binder implements PlayerControl {
    static final String DESCRIPTOR = "com.torletro.player.PlayerControl";

    public PlayerServiceStub() {
        // Registered under DESCRIPTOR so that asInterface can find this object.
        attachInterface(this, DESCRIPTOR);
    }

    /** The control behind a binder, or null when the binder is null or not this interface. */
    public static PlayerControl asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // Only a local interface is found. A binder from another process yields null, because no
        // proxy is built.
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof PlayerControl ? (PlayerControl) local : null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}

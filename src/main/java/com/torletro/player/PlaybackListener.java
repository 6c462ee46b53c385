package com.torletro.player;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The player events MusicService sends to its clients (the callback side of the service's binder
 * interface).
 */
public interface PlaybackListener extends IInterface {
    /**
     * Each call can throw RemoteException when the client's binder has died.
     */
    void onSeekComplete() throws RemoteException;

    void onBufferingUpdate(int percent) throws RemoteException;

    boolean onInfo(int what, int extra) throws RemoteException;

    void onPrepared() throws RemoteException;

    boolean onError(int what, int extra) throws RemoteException;

    void onCompletion() throws RemoteException;
}

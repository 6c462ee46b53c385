/*
 * Every call may throw RemoteException, as binder calls can. A PlaybackListener registered with
 * addCallback is the channel for player events until it is passed to removeCallback.
 */
package com.torletro.player;

import android.app.Notification;
import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls a client makes on MusicService through its binder.
 */
public interface PlayerControl extends IInterface {
    void addCallback(PlaybackListener listener) throws RemoteException;

    void removeCallback(PlaybackListener listener) throws RemoteException;

    void initPlayer() throws RemoteException;

    void setDataSource(Uri uri) throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void pause() throws RemoteException;

    void seekTo(int msec) throws RemoteException;

    int getCurrentPosition() throws RemoteException;

    int getDuration() throws RemoteException;

    /**
     * The arguments match Service.startForeground's notification id and Notification.
     */
    void startForegroundNotification(int id, Notification notification) throws RemoteException;

    void stopForegroundNotification(boolean removeNotification) throws RemoteException;
}

/*
 * Receives Android MediaPlayer events for a music service and fans each one out to the
 * PlaybackListeners in the service's listener set. Info and error events stop at the first
 * listener that returns true, and that result goes back to MediaPlayer; every other event reaches
 * all listeners. A RemoteException from one listener is logged under the service's tag, and the
 * loop moves on to the next listener.
 */
package com.torletro.player;

import android.media.MediaPlayer;
import android.os.RemoteException;
import android.util.Log;

import java.util.Set;

final class PlayerEventDispatcher implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    final MusicService service;

    private PlayerEventDispatcher(MusicService service)
    {
        this.service = service;
    }

    /**
     * The byte argument is ignored; this only calls the private constructor.
     */
    PlayerEventDispatcher(MusicService service, byte ignored)
    {
        this(service);
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the info event was not handled.
        boolean consumed = false;
        // Stops asking further listeners once one has consumed the event.
        for (PlaybackListener listener : (Set<PlaybackListener>) this.service.listeners) {
            // A listener that throws counts as not consuming the event, so the next one is asked.
            if (!consumed) {
                try {
                    consumed = listener.onInfo(what, extra);
                } catch (RemoteException e) {
                    Log.e(MusicService.TAG, "onInfo", e);
                }
            }
        }
        return consumed;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        for (PlaybackListener listener : (Set<PlaybackListener>) this.service.listeners) {
            try {
                listener.onBufferingUpdate(percent);
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onBufferingUpdate", e);
            }
        }
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        for (PlaybackListener listener : (Set<PlaybackListener>) this.service.listeners) {
            try {
                listener.onSeekComplete();
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onSeekComplete", e);
            }
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        for (PlaybackListener listener : (Set<PlaybackListener>) this.service.listeners) {
            try {
                listener.onPrepared();
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onPrepared", e);
            }
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // If no listener handles the error, false goes back to MediaPlayer, which then also calls
        // its completion listener.
        boolean consumed = false;
        // Stops asking further listeners once one has consumed the event.
        for (PlaybackListener listener : (Set<PlaybackListener>) this.service.listeners) {
            // As with info, an exception from a listener leaves the error unconsumed for the next
            // listener.
            if (!consumed) {
                try {
                    consumed = listener.onError(what, extra);
                } catch (RemoteException e) {
                    Log.e(MusicService.TAG, "onError", e);
                }
            }
        }
        return consumed;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        for (PlaybackListener listener : (Set<PlaybackListener>) this.service.listeners) {
            try {
                listener.onCompletion();
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onCompletion", e);
            }
        }
    }
}

/*
 * Event hooks a player reports to its owner: seek, buffering, state, position, preparation, errors
 * and completion.
 */
package com.torletro.player;

public interface PlayerCallback {
    void onSeekComplete();

    void onBufferingUpdate(int buffer);

    void onStateChanged(PlayerState state);

    void onPositionChanged(Integer position);

    void onBufferingChanged(boolean buffering);

    void onPrepared();

    void onErrorCode(int errorCode);

    void onCompletion();
}

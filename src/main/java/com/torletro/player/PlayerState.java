/*
 * Lists the player's lifecycle states; each state carries a display label identical to its
 * constant name.
 */
package com.torletro.player;

public enum PlayerState {
    ERROR("ERROR"),
    IDLE("IDLE"),
    PREPARING("PREPARING"),
    PREPARED("PREPARED"),
    PLAYING("PLAYING"),
    PAUSED("PAUSED"),
    STOPPED("STOPPED"),
    PLAYBACK_COMPLETED("PLAYBACK_COMPLETED"),
    SUSPEND("SUSPEND"),
    RESUME("RESUME"),
    SUSPEND_UNSUPPORTED("SUSPEND_UNSUPPORTED"),
    DESTROY("DESTROY"),
    END("END");

    private final String label;

    private PlayerState(String name) {
        this.label = name;
    }

    /**
     * Returns the label, which matches name() for every constant.
     */
    @Override
    public final String toString() {
        return this.label;
    }
}

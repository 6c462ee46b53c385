/*
 * Commands the player's worker thread accepts: open a video, release.
 */
package com.torletro.player;

enum VideoCommandType {
    OPEN_VIDEO,
    RELEASE_MEDIAPLAYER
}

/*
 * One queued player command with its type and string arguments.
 */
package com.torletro.player;

final class VideoCommand {

    VideoCommandType type;
    String[] args;
    final VideoCommandThread owner;

    VideoCommand(VideoCommandThread owner) {
        this.owner = owner;
    }
}

/*
 * Runs the player's open and release work on its own thread from a small queue. openVideo and
 * releaseMediaPlayer turn calls into commands. The loop waits on a shared lock until a command
 * arrives, then runs it against the player outside the lock. Errors from a command are logged and
 * the loop goes on; a release command or an interrupt ends it.
 */
package com.torletro.player;

import android.util.Log;

import java.util.ArrayList;

final class VideoCommandThread extends Thread {
    final VideoPlayer owner;
    private String threadName = "VideoPlayerThread";

    /**
     * At most two commands wait; adding a third drops the oldest, so [A, B] plus C becomes [B, C].
     */
    private int maxQueueSize = 2;
    private boolean running = false;
    private Object lock = new Object();
    private ArrayList commandQueue = new ArrayList();

    VideoCommandThread(VideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        running = true;
        while (running) {
            synchronized (lock) {
                if (commandQueue.size() <= 0) {
                    try {
                        Log.d(threadName, "waiting...");
                        // After any wake-up the queue is checked again, so an interrupt or a
                        // notify with nothing queued just loops back.
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (commandQueue.isEmpty()) {
                    continue;
                }
            }
            VideoCommand command = takeCommand();
            Log.d(threadName, "command: " + command.type + " " + command.args);
            try {
                switch (command.type) {
                    case OPEN_VIDEO:
                        String mediaPath = command.args[0];
                        String name = command.args[1];
                        // The arguments come back in the order openVideo packed them: path, user
                        // agent, engine mode as decimal text; a non-numeric mode throws and is
                        // logged.
                        int engineMode = Integer.valueOf(command.args[2]);
                        this.owner.openVideoSync(mediaPath, name, engineMode);
                        // The one-second pause holds back the next command after each open.
                        Thread.sleep(1000L);
                        break;
                    case RELEASE_MEDIAPLAYER:
                        // The loop ends after this release even if commands are still queued.
                        running = false;
                        this.owner.releaseMediaPlayer();
                }
            } catch (Throwable t) {
                Log.e(threadName, "doCommand: error", t);
            }
            Log.d(threadName, "command: done");
        }
        Log.d(threadName, "command: VideoCommandList close");
    }

    private synchronized VideoCommand takeCommand() {
        return (VideoCommand) this.commandQueue.remove(0);
    }

    /**
     * Ends the loop without interrupting the thread; a command in progress, including its
     * one-second pause, finishes first.
     */
    @Override
    public final void interrupt() {

        synchronized (lock) {
            this.running = false;
            lock.notify();
        }
    }

    private synchronized void enqueue(VideoCommandType type, String[] args) {
        if (type != null && args != null) {
            VideoCommand command = new VideoCommand(this);
            command.type = type;
            command.args = args;
            synchronized (lock) {
                if (commandQueue.size() >= maxQueueSize) {
                    commandQueue.remove(0);
                }
                Log.w(threadName, "add: " + command.type + " " + command.args);
                commandQueue.add(command);
                lock.notify();
            }
        }
    }

    public final void openVideo(String path, String httpUserAgent, int engineMode) {
        enqueue(VideoCommandType.OPEN_VIDEO, new String[]{path, httpUserAgent, String.valueOf(engineMode)});
    }

    public final void releaseMediaPlayer() {
        enqueue(VideoCommandType.RELEASE_MEDIAPLAYER, new String[0]);
        // The loop stops once it has taken and run the queued release.
    }
}

/*
 * Polls the player's engine every 300 ms to keep its current position up to date, smoothing over
 * zero readings and sudden jumps. Accepted positions reach the player through updatePosition. A
 * standstill near the end reports completion to the playback listener. A position frozen for over
 * 30 seconds, judged by a StallDetector, stops the engine and reports error 10008 on the player's
 * handler. Polling happens only while the engine exists, is prepared and has no error.
 */
package com.torletro.player;

import android.util.Log;

import com.torletro.wonton.DeviceProfile;

final class PositionPollerThread extends Thread {
    final VideoPlayer owner;

    private PositionPollerThread(VideoPlayer owner) {
        this.owner = owner;
    }

    PositionPollerThread(VideoPlayer owner, byte ignored) {
        this(owner);
    }

    private boolean running = true;
    /**
     * This is the thread's previous raw reading, not the player's field of the same name, which
     * holds a timestamp.
     */
    private int lastPosition = 0;
    /**
     * Counts rejected jumpy readings since the last accepted one.
     */
    private int stallCount = 0;
    private StallDetector stallTimer = null;

    @Override
    public final void run() {
        this.stallTimer = new StallDetector(this, (byte) 0);
        owner.lastPosition = System.currentTimeMillis();
        while (running) {
            try {
                sleep(300L);
                if (owner.playbackEngine != null && owner.prepared && !owner.hasError && running) {
                    int mediaPlayerPosition = owner.playbackEngine.getCurrentPosition();
                    long tag = System.currentTimeMillis();
                    if (owner.getState() == PlayerState.PLAYING && !owner.buffering && !owner.seeking && mediaPlayerPosition == 0) {
                        // A zero reading while playing is taken as the engine not reporting, so
                        // the position advances by the real time elapsed: 5000 after a 300 ms poll
                        // becomes 5300, capped at the duration.
                        mediaPlayerPosition = owner.currentPosition + (int) (tag - owner.lastPosition);
                        if (owner.duration < mediaPlayerPosition) {
                            mediaPlayerPosition = owner.duration;
                        }
                    }
                    owner.lastPosition = tag;
                    // While the keep-position flag is set, a pending seek or a backward reading is
                    // passed on without being stored as the current position, and the checks below
                    // are skipped.
                    if (owner.keepPosition) {
                        if (owner.seekPosition >= 0 || owner.currentPosition > mediaPlayerPosition) {
                            VideoPlayer.updatePosition(owner, mediaPlayerPosition);
                            continue;
                        }
                    }
                    int interval = Math.abs(owner.currentPosition - mediaPlayerPosition);
                    // Jumps of 2000 ms or more are held back. From 10000, a reading of 15000 is
                    // rejected and counted only if it differs from the previous reading. The next
                    // poll after eight such counts is accepted.
                    if (interval < 2000 || owner.currentPosition == 0 || stallCount > 7) {
                        owner.currentPosition = mediaPlayerPosition;
                        if (owner.buffering && interval != 0 && DeviceProfile.isSpecialDevice()) {
                            VideoPlayer.applyDeviceWorkaround(owner);
                        }
                        VideoPlayer.updatePosition(owner, mediaPlayerPosition);
                        stallCount = 0;
                    } else if (mediaPlayerPosition != lastPosition) {
                        stallCount += 1;
                    }
                    // A standstill within the last second of a known duration reports completion
                    // to the playback listener.
                    if (interval == 0 && owner.playbackEngine.getDuration() != 0 && owner.currentPosition >= owner.playbackEngine.getDuration() - 1000 && owner.playbackListener != null) {
                        owner.playbackListener.onCompletion();
                    }
                    lastPosition = mediaPlayerPosition;
                    if (stallTimer != null) {
                        StallDetector detector = stallTimer;
                        int position = owner.currentPosition;
                        // Any change of the position restarts the 30-second window and skips the
                        // timeout check.
                        if (detector.lastSeenPosition != position) {
                            detector.lastSeenPosition = position;
                            detector.lastChangeTime = System.currentTimeMillis();
                            continue;
                        }
                        if (detector.hasTimedOut() && !owner.suspended) {
                            // Position has not moved for too long: stop playback and report error 10008.
                            owner.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    owner.playbackEngine.stop();
                                    owner.onError(owner.playbackEngine, 10008, 0);
                                }
                            });
                            VideoPlayer.reportStall(owner);
                        }
                    }

                }
            } catch (Exception ignored) {
                Log.v("vThread", "Ignored exception:" + ignored.toString());
            }
        }
    }

    /**
     * Stops the loop after the current round and drops the detector, so isStalled reports false
     * afterwards; a sleeping poll's interruption is caught and logged.
     */
    @Override
    public final void interrupt() {
        running = false;
        stallTimer = null;
        super.interrupt();
    }

    public final boolean isStalled() {
        return stallTimer == null ? false : stallTimer.hasTimedOut();
    }
}

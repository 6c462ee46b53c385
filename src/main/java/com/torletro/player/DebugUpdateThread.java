/*
 * Refreshes an on-screen debug panel while debugging is enabled on the player. About every 100 ms
 * the thread posts a task to the player's handler. That task reads the player's current fields,
 * builds a status block for the info view, and joins the shared debug log lines for the list view.
 * The text views are touched only inside the posted task, so only on the handler's thread, and the
 * debug log is read under the player's log lock.
 */
package com.torletro.player;

import java.util.Iterator;

final class DebugUpdateThread extends Thread {
    final VideoPlayer player;

    DebugUpdateThread(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Unless both views exist, the thread ends at once, even if debugging is on.
        if (this.player.callback.infoView != null) {
            if (this.player.callback.listView != null) {
                // debugEnabled is checked once per round, before the sleep, so after it turns off
                // at most one more update is posted.
                while (this.player.debugEnabled) {
                    try {
                        // An interrupt only cuts the wait short; the loop keeps going until
                        // debugEnabled is false.
                        sleep(100L);
                    } catch (InterruptedException e) {

                    }
                    player.handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    // Field values are read when the task runs, not when it was
                                    // posted, and the whole text is rebuilt each time.
                                    String text = "";
                                    text = text + "mFilePath: " + player.filePath + "\n";
                                    text = text + "mVideoPath: " + player.videoPath + "\n";
                                    text = text + "\n";
                                    text = text + "mCurrentState: " + String.valueOf(player.state) + "\n";
                                    text = text + "mDuration: " + player.duration + "\n";
                                    text = text + "mCurrentPosition: " + player.currentPosition + "\n";
                                    text = text + "mSeekMSec: " + player.seekPosition + "\n";
                                    text = text + "mPreviousTime: " + player.lastPosition;
                                    text = text + "\n\n";
                                    text = text + "mIsPrepared:" + (player.prepared ? "1" : "0") + ",";
                                    text = text + "mIsError:" + (player.hasError ? "1" : "0") + ",";
                                    text = text + "mIsBuffering:" + (player.buffering ? "1" : "0") + ",";
                                    text = text + "mIsQualitySelecting:" + (player.keepPosition ? "1" : "0") + ",";
                                    text = text + "mIsSeeking:" + (player.seeking ? "1" : "0") + ",";
                                    text = text + "mIsBufferTimeoutNotified:" + (player.suspended ? "1" : "0") + ",";
                                    text = text + "mPlaybackEngineMode:" + player.engineMode;
                                    text = text + "\n\n";
                                    text = text + "mBufferingPercent:" + player.bufferPercent + ",";
                                    text = text + "mBufferingState: " + player.playbackStatus;
                                    text = text + "\n\n";
                                    text = text + "mimetype:" + player.userAgent + "\n\n";
                                    String listViewText = "";
                                    // The log is walked under logLock, so the walk only sees it
                                    // between changes made under that same lock.
                                    synchronized (player.logLock) {
                                        for (Iterator iterator = player.debugLog.iterator(); iterator.hasNext(); ) {
                                            String debugMsg = (String) iterator.next();
                                            listViewText = listViewText + debugMsg + "\n";
                                        }
                                    }
                                    player.callback.infoView.setText(text);
                                    player.callback.listView.setText(listViewText);
                                }
                            }
                    );
                }
            }
        }
    }
}

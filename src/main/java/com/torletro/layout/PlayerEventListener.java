/*
 * Relays the player's callbacks to the page script through the controller's CallJSFunction bridge
 * and keeps the controller's shared playback state and on-screen controls in step. Each callback
 * reads or writes fields on the single controller it was built with: seeking, loadingFlag,
 * loopEnabled and the current audio and subtitle indices. An audio-stream change sets loadingFlag
 * so that the next onPrepared keeps the chosen audio index. onPrepared then starts playback,
 * reloads the track lists, and either restores the saved audio and subtitle choice (auto-play) or
 * re-applies the current one (looping).
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.ads.MediaUriUtil;
import com.torletro.player.PlayerCallback;
import com.torletro.player.PlayerState;
import com.torletro.player.SubtitleInfo;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.VideoPositionPreferences;

/**
 * Holds no state of its own; all state lives in the controller.
 */
final class PlayerEventListener implements PlayerCallback {
    final VideoPlayerController controller;

    PlayerEventListener(VideoPlayerController controller) {
        this.controller = controller;
    }

    @Override
    public final void onSeekComplete() {
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onSeekComplete", null);
    }

    @Override
    public final void onBufferingChanged(boolean buffering) {
        String eventName;
        VideoPlayerController controller = this.controller;
        String[] strArr = new String[1];
        if (buffering) {
            // The script gets exactly one argument: "BufferStart" while buffering begins,
            // "BufferEnd" when it ends.
            eventName = "BufferStart";
        } else {
            eventName = "BufferEnd";
        }
        strArr[0] = eventName;
        controller.CallJSFunction("huf.pal.VideoPlayer.onBufferingStateChanged", strArr);
    }

    @Override
    public final void onCompletion() {
        // Marks the controller as seeking once playback has finished; onPrepared clears the flag
        // again.
        this.controller.seeking = true;
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onCompletion", null);

        if (this.controller.playerUi != null) {
            this.controller.seekBar = (SeekBar) this.controller.playerUi.findViewById( R.id.seekBar);
            // Multiplying the maximum by 1.0 puts the thumb at the end, e.g. a maximum of 1000
            // gives progress 1000.
            this.controller.seekBar.setProgress((int) (((double) 1) * this.controller.seekBar.getMax()));
            ((TextView) this.controller.playerUi.findViewById(R.id.textViewCurrent))
                    .setText(((TextView) this.controller.playerUi.findViewById(R.id.textViewDuration)).getText());

            View menuLayout = this.controller.playerUi.findViewById(R.id.view_menu);
            // The controls panel is shown and focused only while the menu view exists and is not
            // visible.
            if (menuLayout != null && menuLayout.getVisibility() != View.VISIBLE) {

                this.controller.hideMenu();
                this.controller.showControlsIfAllowed();
                this.controller.focusControllerPanel();
            }
        }//playerUi
    }

    @Override
    public final void onPrepared() {
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onPrepared", null);
        this.controller.seeking = false;
        // The audio index falls back to the first track unless an audio-stream change
        // (loadingFlag) or looping should keep the current choice.
        if (!(this.controller.loadingFlag || this.controller.loopEnabled)) {
            this.controller.currentAudioIndex = 0;
        }
        this.controller.loadingFlag = false;
        if (!this.controller.loopEnabled) {
            // -1 means no subtitle selected; looping keeps the previous subtitle index.
            this.controller.currentSubtitleIndex = -1;
        }
        if (this.controller.player != null) {
            this.controller.player.playVideo();
            this.controller.loadAudioTracks();
            this.controller.loadSubtitleTracks();
            ImageButton menuButton = (ImageButton) this.controller.playerUi.findViewById(R.id.ImageButtonMenu);
            if (menuButton != null) {
                // The menu button is enabled only when there is more than one audio track or more
                // than one subtitle entry to choose from.
                if ((this.controller.audioTrackNames != null && this.controller.audioTrackNames.length > 1)
                        || (this.controller.subtitleTracks != null && this.controller.subtitleTracks.size() > 1)) {
                    menuButton.setEnabled(true);
                } else {
                    menuButton.setEnabled(false);
                }
            }

            if (this.controller.autoPlayEnabled) {
                this.controller.cleanAutoPlay();
                // Resume data is looked up by both the URL and the file's size.
                VideoPositionPreferences videoPositionPreferences = VideoPositionPreferences.getInstance(this.controller);
                if (this.controller.currentUrl != null) {
                    long key = MediaUriUtil.getFileSize(this.controller.currentUrl);
                    // A negative saved index, or an empty id list, skips the audio selection.
                    this.controller.currentAudioIndex = videoPositionPreferences.getResumeAudioTrackIndex(this.controller.currentUrl, key);
                    if (!(this.controller.audioTrackIds == null || this.controller.currentAudioIndex < 0 || this.controller.audioTrackIds.size() <= 0)) {
                        this.controller.player.selectAudioTrack(((Integer) this.controller.audioTrackIds.get(this.controller.currentAudioIndex)).intValue());
                    }
                    String subtitleName = videoPositionPreferences.getResumeSubtitleName(this.controller.currentUrl, key);
                    if (this.controller.subtitleTracks != null) {
                        // The last subtitle entry is the default when no saved name matches, and
                        // the check below never loads it. Example: with 3 entries and no match,
                        // the index is 2 and nothing is loaded; if the name matches entry 0, entry
                        // 0 is loaded.
                        this.controller.currentSubtitleIndex = this.controller.subtitleTracks.size() - 1;
                        for (int i = 0; i < this.controller.subtitleTracks.size(); i++) {
                            if (subtitleName != null && subtitleName.equals(((SubtitleInfo) this.controller.subtitleTracks.get(i)).name)) {
                                this.controller.currentSubtitleIndex = i;
                                break;
                            }
                        }
                        if (!(this.controller.subtitleTracks == null || this.controller.subtitleTracks.size() - 1 <= this.controller.currentSubtitleIndex || this.controller.subtitleTracks.size() <= 0)) {
                            this.controller.player.loadSubtitle(((SubtitleInfo) this.controller.subtitleTracks.get(this.controller.currentSubtitleIndex)).path, true);
                            if (this.controller.videoView != null) {
                                // Sub Station Alpha subtitles get an unstretched overlay with the
                                // video fitted to it; other subtitles stretch the overlay and show
                                // the video fullscreen.
                                if (this.controller.isSubStationAlphaSubtitle(this.controller.currentSubtitleIndex)) {
                                    this.controller.videoView.setOverlayStretched(false);
                                    this.controller.stretchVideoToOverlay();
                                } else {
                                    this.controller.videoView.setOverlayStretched(true);
                                    this.controller.setVideoFullscreen();
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if (this.controller.loopEnabled && this.controller.subtitleTracks != null) {
                if (!(this.controller.audioTrackIds == null || this.controller.currentAudioIndex < 0 || this.controller.audioTrackIds.size() <= 0)) {
                    this.controller.player.selectAudioTrack(((Integer) this.controller.audioTrackIds.get(this.controller.currentAudioIndex)).intValue());
                }
                // Unlike the auto-play branch, this also skips a negative index, so the unset
                // value -1 loads nothing.
                if (!(this.controller.subtitleTracks == null || this.controller.currentSubtitleIndex < 0 || this.controller.subtitleTracks.size() - 1 <= this.controller.currentSubtitleIndex || this.controller.subtitleTracks.size() <= 0)) {
                    this.controller.player.loadSubtitle(((SubtitleInfo) this.controller.subtitleTracks.get(this.controller.currentSubtitleIndex)).path, true);
                    if (this.controller.videoView != null) {
                        if (this.controller.isSubStationAlphaSubtitle(this.controller.currentSubtitleIndex)) {
                            this.controller.videoView.setOverlayStretched(false);
                            this.controller.stretchVideoToOverlay();
                            return;
                        }
                        this.controller.videoView.setOverlayStretched(true);
                        this.controller.setVideoFullscreen();
                        return;
                    }
                    return;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public final void onBufferingUpdate(int percent) {
        // The player reports its mapped error code here; the script gets it as its decimal
        // string, e.g. 75 becomes "75".
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onError", new String[]{String.valueOf(percent)});
        // After notifying the script, the progress display is shown and the controller panel takes
        // focus.
        this.controller.onShowProgress();
        this.controller.focusControllerPanel();
    }

    @Override
    public final void onStateChanged(PlayerState state) {
        // The state is passed to the script as its string form.
        this.controller.CallJSFunction("huf.pal.VideoPlayer.onStatusChange", new String[]{state.toString()});
    }

    @Override
    public final void onErrorCode(int index) {
        // The index received here is treated as an audio-stream change.
        Log.d(VideoPlayerController.logTag, "onAudioStreamChanged index: " + index);
        this.controller.loadAudioTracks();
        this.controller.loadingFlag = true;
        // The player's stream index is mapped to a position in the controller's audio track list,
        // and both the selected and current indices use that position.
        this.controller.selectedAudioIndex = this.controller.getAudioTrackListIndex(index);
        this.controller.currentAudioIndex = this.controller.selectedAudioIndex;
        this.controller.refreshAudioMenu();
    }

    @Override
    public final void onPositionChanged(final Integer percent) {
        // Android views may only be changed on the UI thread, so the text update is posted there.
        this.controller.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                TextView readyAView = (TextView) PlayerEventListener.this.controller.findViewById(R.id.textPercent);
                if (readyAView != null) {
                    // Shows the value with a percent sign, e.g. 42 becomes "42%".
                    readyAView.setText(percent.toString() + "%");
                }
            }
        });
    }
}

/*
 * Keeps one music player widget per host, keyed by the host's string form, and bridges its
 * on-screen controls to the host's script music controller. attachView binds a root view: it
 * builds the volume bar, wires the buttons to script calls, and replays the visibility, selection,
 * album art and play state saved on the object. The setters post their view changes to the UI
 * thread and mostly skip them while no view is attached, so saved state carries over to the next
 * root view. release drops the registry entry and clears the view references.
 */
package com.torletro.widget;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torletro.huf4android.HufHost;
import com.torletro.player.MediaNotifier;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.HashMap;

public class MusicPlayerWidget {
  private static final String TAG = MusicPlayerWidget.class.getSimpleName();
  /**
   * Registry shared by all hosts, mapping host.toString() to its widget. It is created lazily and
   * set back to null once empty.
   */
  private static HashMap instances = null;
  /**
   * Last play state applied while a view was attached. attachView replays it.
   */
  String playState = "Stopped";
  View rootView;
  HufHost host;
  /**
   * Selection and visibility are saved per view id so attachView can restore them on a new root
   * view.
   */
  SparseBooleanArray selectedStates = new SparseBooleanArray();
  SparseIntArray visibilities = new SparseIntArray();
  MusicControlListener listener;
  /**
   * Tracks the bar's last visibility so the slide-in animation plays only when the bar changes
   * from hidden to shown.
   */
  boolean controlBarVisible = false;
  Drawable albumArt = null;
  VolumeBar volumeController = null;

  /**
   * Returns null for a null host. Otherwise it returns the cached widget for host.toString(),
   * creating and storing one on the first request, so hosts with equal string forms share one
   * widget. Being static and synchronized, lookup and creation lock on the class.
   */
  public static synchronized MusicPlayerWidget getInstance(HufHost host) {
    if (host == null)
      return null;

    final String key = host.toString();

    if (instances == null)
      instances = new HashMap();

    MusicPlayerWidget instance = (MusicPlayerWidget) instances.get(key);
    if (instance == null) {
      instance = new MusicPlayerWidget(host);
      instances.put(key, instance);
    }
    return instance;
  }

  /**
   * Removes the entry registered under this widget's host key and clears that entry's host, root
   * view and volume bar. After that, the setters that post through host have no host to post to.
   * It expects the registry to exist and host to be set when called.
   */
  public final synchronized void release() {
    final String key = host.toString();
    MusicPlayerWidget instance = (MusicPlayerWidget) instances.get(key);
    if (instance != null) {
      instances.remove(key);
      instance.host = null;
      instance.rootView = null;
      instance.volumeController = null;
    }
    // Dropping the empty map lets getInstance recreate it lazily.
    if (instances.size() == 0)
      instances = null;
  }

  private MusicPlayerWidget(HufHost host) {
    this.host = host;
  }

  /**
   * Does nothing when no root view is attached or the id is absent. A null listener clears the
   * button's handler.
   */
  final void setButtonClickListener(final int id, final View.OnClickListener listener) {
    if (rootView != null) {
      View btn = rootView.findViewById(id);
      if (btn != null) {
        btn.setOnClickListener(listener);
      }
    }
  }

  public final void setListener(final MusicControlListener listener) {
    this.listener = listener;
  }

  /**
   * Dereferences rootView at once and touches views directly, so it needs a non-null view on the
   * UI thread. Button wiring and state restore both depend on the view being set first.
   */
  public final void attachView(View rootView) {
    this.rootView = rootView;
    // Initialize volume bar, need view ready
    View volView = this.rootView.findViewById(R.id.seekBarVolume);
    // Layouts without a volume seek bar leave volumeController null, and setVolume then ignores
    // volume changes.
    if (volView == null)
      volumeController = null;
    else {
      volumeController = new VolumeBar(host,
                                       volView,
                                       new VolumeListener() {
                                         @Override
                                         public final void onVolumeChanged(float newVolume) {
                                           // The float volume is passed to script as its decimal
                                           // string, e.g. 0.5f becomes "0.5".
                                           String[] param = {Double.toString(newVolume)};
                                           HufHost.callJSFunction(host, "huf.MusicPlayerController.onVolumeRateChange", param);
                                         }

                                         @Override
                                         public final void onTrackingStarted() {
                                           // Nothing to do
                                         }

                                         @Override
                                         public final void onTrackingStopped() {
                                         }
                                       }
      );
      volumeController.refreshVolume();
    }
    // Initialize click listeners, need view ready
    setButtonClickListener(R.id.btnAlbumArt,
                           new View.OnClickListener() {
                             @Override
                             public final void onClick(View v) {
                               // Clears its own handler so an album art click reaches the script
                               // once. A later attachView installs the handler again.
                               setButtonClickListener(R.id.btnAlbumArt, null);
                               HufHost.callJSFunction(host, "huf.MusicPlayerController.onPlayingAlbumartButtonClick", null);
                             }
                           }
    );
    setButtonClickListener(R.id.btnNowplayingMusicPlayPause,
                           new View.OnClickListener() {
                             @Override
                             public final void onClick(View v) {
                               HufHost.callJSFunction(host, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
                             }
                           }
    );
    setButtonClickListener(R.id.btnMusicRepeat,
                           new View.OnClickListener() {
                             @Override
                             public final void onClick(View v) {
                               HufHost.callJSFunction(host, "huf.MusicPlayerController.onRepeatButtonClick", null);
                             }
                           }
    );
    setButtonClickListener(R.id.btnMusicPrevious,
                           new View.OnClickListener() {
                             @Override
                             public final void onClick(View v) {
                               // For previous and next, the Java listener runs before the script
                               // call.
                               if (listener != null)
                                 listener.onPrevious();
                               HufHost.callJSFunction(host, "huf.MusicPlayerController.onPreviousButtonClick", null);
                             }
                           }
    );
    setButtonClickListener(R.id.btnMusicPlayPause,
                           new View.OnClickListener() {
                             @Override
                             public final void onClick(View v) {
                               HufHost.callJSFunction(host, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
                             }
                           }
    );
    setButtonClickListener(R.id.btnMusicNext,
                           new View.OnClickListener() {
                             @Override
                             public final void onClick(View v) {
                               if (listener != null)
                                 listener.onNext();
                               HufHost.callJSFunction(host, "huf.MusicPlayerController.onNextButtonClick", null);
                             }
                           }
    );
    setButtonClickListener(R.id.btnMusicShuffle,
                           new View.OnClickListener() {
                             @Override
                             public final void onClick(View v) {
                               HufHost.callJSFunction(host, "huf.MusicPlayerController.onShuffleButtonClick", null);
                             }
                           }
    );
    // Restore View properties
    int i;
    // Visibility views are looked up through host.findViewById rather than rootView.
    for (i = 0; i < visibilities.size(); i++) {
      int id = visibilities.keyAt(i);
      View v = host.findViewById(id);
      if (v != null) {
        v.setVisibility(visibilities.get(id));
      }
    }
    for (i = 0; i < selectedStates.size(); i++) {
      int id = selectedStates.keyAt(i);
      View v = rootView.findViewById(id);
      if (v != null) {
        v.setSelected(selectedStates.get(id));
      }
    }

    // Reapplies the stored album art and play state to the new view. setPlayState also refreshes
    // the media notification.
    updateAlbumArt();
    // Update playing state for new rootView
    setPlayState(playState);
  }

  @JavascriptInterface
  public final void setPlayState(final String state) {
    // Everything runs inside the posted task, so a state sent while no view is attached is
    // discarded, not stored.
    HufHost.runOnUiThread(host,
                          new Runnable() {
                            @Override
                            public final void run() {
                              if (rootView != null) {
                                playState = state;
                                // Only the exact string "Playing" counts as playing. Any other
                                // value, including null, shows the play icons.
                                boolean playing = "Playing".equals(state);
                                // Notify Music Notification
                                MediaNotifier.updateNotification(host, playing);
                                // play/pause button
                                ImageButton btnPlayPause = (ImageButton) rootView.findViewById(R.id.btnMusicPlayPause);
                                // Both the control-bar button and the now-playing button are
                                // updated, each only if it exists in the layout.
                                if (btnPlayPause != null) {
                                  btnPlayPause.setImageResource(playing ? R.drawable.state_controller_pause : R.drawable.state_controller_play);
                                }
                                btnPlayPause = (ImageButton) rootView.findViewById(R.id.btnNowplayingMusicPlayPause);
                                if (btnPlayPause != null) {
                                  btnPlayPause.setImageResource(playing ? R.drawable.state_controller_nowplaying_pause : R.drawable.state_controller_nowplaying_play);
                                }
                              }
                            }
                          }
    );
  }

  public final void setRepeat(final boolean on) {
    HufHost.runOnUiThread(host,
                          new Runnable() {
                            @Override
                            public final void run() {
                              if (rootView != null) {
                                ImageButton btnRepeat = (ImageButton) rootView.findViewById(R.id.btnMusicRepeat);
                                if (btnRepeat != null) {
                                  btnRepeat.setSelected(on);
                                  // Saved only when the button exists, so attachView can restore
                                  // it on the next root view.
                                  selectedStates.put(R.id.btnMusicRepeat, on);
                                }
                              }
                            }
                          }
    );
  }

  public final void setShuffle(final boolean on) {
    HufHost.runOnUiThread(host,
                          new Runnable() {
                            @Override
                            public final void run() {
                              if (rootView != null) {
                                ImageButton btnShuffle = (ImageButton) rootView.findViewById(R.id.btnMusicShuffle);
                                if (btnShuffle != null) {
                                  btnShuffle.setSelected(on);
                                  selectedStates.put(R.id.btnMusicShuffle, on);
                                }
                              }
                            }
                          }
    );
  }

  public final void setVolume(final Integer newVolume) {
    HufHost.runOnUiThread(host,
                          new Runnable() {
                            @Override
                            public final void run() {
                              // A null volume is ignored. The second argument is true exactly when
                              // the volume is zero or below, e.g. 0 gives true and 5 gives false.
                              if (newVolume != null && volumeController != null)
                                volumeController.setVolume(newVolume, newVolume <= 0);
                            }
                          }
    );
  }

  public final void setControlBarVisible(final boolean visible) {
    HufHost.runOnUiThread(host,
                          new Runnable() {
                            @Override
                            public final void run() {
                              if (rootView != null) {
                                RelativeLayout barLayout = (RelativeLayout) rootView.findViewById(R.id.musicControlBar);
                                if (barLayout != null) {
                                  // Stops any running slide before visibility changes.
                                  barLayout.clearAnimation();
                                  barLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                                  visibilities.put(R.id.musicControlBar, visible ? View.VISIBLE : View.GONE);
                                  // Animates only on a change from hidden to shown, on Honeycomb
                                  // or later. For example, false then true animates, while true
                                  // then true does not.
                                  if (visible && !controlBarVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    Animation showMenu = AnimationUtils.loadAnimation(host, R.anim.slide_show_from_right);
                                    barLayout.startAnimation(showMenu);
                                  }
                                  // Updated only when the bar exists, so a missing bar leaves the
                                  // previous value.
                                  controlBarVisible = visible;
                                }
                              }
                            }
                          }
    );
  }

  /**
   * Falls back to the default music list image when no album art has been set.
   */
  private void updateAlbumArt() {
    HufHost.runOnUiThread(host,
                          new Runnable() {
                            @Override
                            public final void run() {
                              if (rootView != null) {
                                ImageView artwork = (ImageView) rootView.findViewById(R.id.btnAlbumArt);
                                if (artwork != null) {
                                  if (albumArt != null)
                                    artwork.setImageDrawable(albumArt);
                                  else
                                    artwork.setImageResource(R.drawable.browser_music_list);
                                }
                              }
                            }
                          }
    );
  }

  /**
   * Art passed while no view is attached is dropped, not kept for the next attachView.
   */
  public final void setAlbumArt(Drawable newartwork) {
    if (rootView != null) {
      albumArt = newartwork;
      updateAlbumArt();
    }
  }
}

/*
 * Activity that plays video under a local web page: the page's script drives playback through the
 * native VideoPlayer and the on-screen controls, and the native controls report back by calling
 * script functions with CallJSFunction. onCreate builds the player, turns the launching intent (or
 * SharedText) into the page parameter, and wires the seek bar, volume bar, touch layers, track
 * dialogs, system UI flags and ads. The page calls back into the @JavascriptInterface methods
 * registered in onSetupExtra under fixed names. Whether the control bars and ad show is decided in
 * showControlsIfAllowed, which needs the player paused or completed, no open menu and no
 * orientation lock (controlsLocked). Audio and subtitle lists load lazily from the player into
 * index fields, which saveResumeInfo stores with the resume point.
 */
package com.torletro.layout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.ads.AdBannerController;
import com.torletro.ads.MediaUriUtil;
import com.torletro.callback.AsyncCallback;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PalSysUtil;
import com.torletro.huf4android.PipeIdHolder;
import com.torletro.huf4android.SharedText;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.VideoOverlayStyle;
import com.torletro.media.video.VideoOverlayView;
import com.torletro.player.PlayerState;
import com.torletro.player.SubtitleInfo;
import com.torletro.player.TextViewPair;
import com.torletro.player.VideoPlayer;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.billing.BillingManager;
import com.torletro.spark.billing.PurchaseCallback;
import com.torletro.widget.ControlBar;
import com.torletro.widget.ControllerHolder;
import com.torletro.widget.ControllerProvider;
import com.torletro.widget.DialogController;
import com.torletro.widget.MediaKeyListener;
import com.torletro.widget.VisibilityListener;
import com.torletro.widget.VolumeBar;
import com.torletro.widget.VolumeListener;
import com.torletro.wonton.DeviceProfile;
import com.torletro.wonton.DeviceVersionInfo;
import com.torletro.wonton.PipeManager;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class VideoPlayerController extends HufHost implements AudioManager.OnAudioFocusChangeListener, MediaKeyListener, ControllerProvider {

  static final String logTag = VideoPlayerController.class.getSimpleName();
  /**
   * Filled with device profiles on every onCreate and read by isForcedLowQualityPlayback; null
   * until the first onCreate, so that query needs an instance to have been created.
   */
  private static HashSet forcedLowQualityCodecs = null;
  /**
   * Filled in onCreate like forcedLowQualityCodecs; isBoostRTSP checks the current device profile
   * against it.
   */
  private static HashSet boostRtspCodecs = null;

  VolumeBar volumeController = null;
  SeekBar seekBar = null;
  TextView fileNameView = null;

  /**
   * Root of the control layout, found in onCreate; many methods call findViewById on it without a
   * null check, so they must not run before onCreate.
   */
  View playerUi = null;
  /**
   * Built only above Honeycomb; when null, the dialog listeners and the later wiring in onCreate
   * are skipped.
   */
  private AlertDialog.Builder audioTrackDialog = null;
  private AlertDialog.Builder subtitleDialog = null;
  CLVideoView videoView = null;
  private VideoOverlayView overlayView = null;

  /**
   * Created in onCreate, destroyed and set to null in onDestroy; posted tasks re-check it because
   * they can run after onDestroy.
   */
  VideoPlayer player = null;
  /**
   * Exposed to the page as HUFPIPECONTROLLER; onDestroy sets its video pipe id to "-1".
   */
  private PipeIdHolder pipeController = null;
  private DialogInterface.OnClickListener audioTrackListener = null;
  private DialogInterface.OnClickListener subtitleListener = null;
  /**
   * When true, resetUI, setVolume, setTime, togglePlayPause and the HQ visibility calls do
   * nothing.
   */
  private boolean uiLocked = false;

  /**
   * While true, setTime leaves the time labels and seek bar as they are.
   */
  boolean seeking = false;
  boolean loadingFlag = false;
  /**
   * Seek bar maximum; progress is sent to the page as a fraction of it, so progress 25 becomes
   * "0.25".
   */
  double maxProgress = 100;
  /**
   * Audio index the user picked; currentAudioIndex moves to it only once the player accepts the
   * track.
   */
  int selectedAudioIndex = 0;
  /**
   * Audio list index in use; saveResumeInfo stores it as the resume audio track.
   */
  int currentAudioIndex = 0;
  /**
   * Subtitle index last picked in the menu or dialog; the radio listener uses it to turn the
   * previous track off before enabling a new one.
   */
  int selectedSubtitleIndex = 0;
  /**
   * Subtitle list index in use; -1 means none chosen yet, and clickMenuButton turns it into the
   * trailing "None" entry (or 0 when the menu has no list).
   */
  int currentSubtitleIndex = -1;
  String currentUrl = null;
  /**
   * Next and Previous are enabled only when this is above 1.
   */
  int videoCount = 0;
  /**
   * Present only when the core enables the DTS purchase; every purchase path checks it for null
   * first.
   */
  BillingManager dtsPurchaseUtil = null;
  private AdBannerController overlayHelper = new AdBannerController();
  /**
   * Parallel to audioTrackNames: entry i is the player track id for the name at position i.
   */
  ArrayList audioTrackIds = null;
  String[] audioTrackNames = null;
  /**
   * SubtitleInfo list from the player with a "None" entry appended last by loadSubtitleTracks.
   */
  ArrayList subtitleTracks = null;
  /**
   * Built in onCreate with a "pause" command; sent before each play by sendPauseBroadcast.
   */
  private Intent pauseIntent = null;
  /**
   * Set by clickLockButton and cleared by the unlock button; while set, setControlBarsShown does
   * nothing and taps on the touch layer only flash the unlock button.
   */
  boolean controlsLocked = false;

  /**
   * Fades the unlock button in over 500 ms, keeps the status bar hidden but lets the navigation
   * bar show, and schedules hideUnlockButtonTask 2 s later.
   */
  Runnable showUnlockButtonTask = new Runnable() {
    @Override
    public void run() {
      final View unlock = findViewById(R.id.btn_unlock);
      AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(500);
      animation.setZAdjustment(Animation.ZORDER_TOP);
      unlock.clearAnimation();
      unlock.startAnimation(animation);
      unlock.setVisibility(View.VISIBLE);
      setSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
      handler.postDelayed(hideUnlockButtonTask, 2000); // hide the unlock button after 2 sec.
    }
  };

  /**
   * Fades the unlock button out and hides the navigation bar again, unless the resume page is
   * showing, in which case the flags it set stay.
   */
  Runnable hideUnlockButtonTask = new Runnable() {
    @Override
    public void run() {
      final View unlock = findViewById(R.id.btn_unlock);
      AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
      animation.setDuration(500);
      animation.setZAdjustment(Animation.ZORDER_TOP);
      unlock.clearAnimation();
      unlock.startAnimation(animation);
      unlock.setVisibility(View.INVISIBLE);
      View v = playerUi != null ? playerUi.findViewById(R.id.view_resume) : null;
      boolean resumeShown = v != null && v.getVisibility() == View.VISIBLE;
      if (!resumeShown) {
        setSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
      }
    }
  };

  /**
   * Attached to the top bar in onCreate: showing the bars lets the navigation bar appear, hiding
   * them hides it again unless the resume page is up. Both need API 16 for the flags.
   */
  private VisibilityListener controlBarListener = new VisibilityListener() {
    @Override
    public void onShown() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        setSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
      }
    }

    @Override
    public void onHidden() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        View v = playerUi != null ? playerUi.findViewById(R.id.view_resume) : null;
        boolean resumeShown = v != null && v.getVisibility() == View.VISIBLE;
        if (!resumeShown) {
          setSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
      }
    }
  };
  /**
   * Set from the "true" string in playVideo; cleanAutoPlay clears it.
   */
  boolean autoPlayEnabled = false;
  boolean loopEnabled = false;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    // Only request code 10001 goes to the billing helper, and only while the activity is not
    // finishing; other codes are ignored here.
    switch (requestCode) {
      case 10001:
        if (null != dtsPurchaseUtil && !isFinishing()) {
          if (dtsPurchaseUtil.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(logTag, "onActivityResult handled by IABUtil.");
          }
        }
        break;
    }
  }

  @Override
  public void release() {
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
  }

  public String getAudioNotSupportedString() {
    return getString(R.string.audio_not_support);
  }

  /**
   * Can be called from any thread; the toast is posted to the UI thread, centred, with the margins
   * given as fractions of the container.
   */
  public void showToast(final String text, final int duration, final float horizontalMargin,
                        final float verticalMargin) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast mToast = Toast.makeText(getApplicationContext(), text, duration);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setMargin(horizontalMargin, verticalMargin);
        mToast.show();
      }
    });
  }

  /**
   * Clears the textPercent label on the UI thread; does nothing if the layout has no such view.
   */
  public void cleanTextPercent() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final TextView textPercent = (TextView) findViewById(R.id.textPercent);
        if (textPercent != null) {
          textPercent.setText("");
        }
      }
    });
  }

  @Override
  public synchronized void onStop() {
    Log.v(logTag, "onStop(): ");
    if (!isFinishing()) {
      if (!getHufPalCore().isResumeVideoFromHome()) {
        stopVideo();
        // Calls the superclass directly, so the menu check and the posted stopPlayback in this
        // class's onBackPressed are skipped.
        super.onBackPressed();
      }
    }
    super.onStop();
  }

  @Override
  protected final void prepareHost() {
    // Tells the page about a volume key event, with no arguments.
    CallJSFunction("huf.pal.VideoPlayer.onVolumeKeyEvent", null);
  }

  @Override
  public void onResume() {
    Log.v(logTag, "onResume(): ");
    super.onResume();
    overlayHelper.resume();
    videoView.onResume();
    if (!isFinishing()) {
      if (getHufPalCore().isResumeVideoFromHome()) {
        Log.v(logTag, "onResume(): !isFinishing(): ");
        playPauseVideo();
      }
    }
  }

  @Override
  public void onPause() {
    Log.v(logTag, "onPause(): ");
    super.onPause();
    videoView.onPause();
    overlayHelper.pause();
    if (!isFinishing()) {
      Log.v(logTag, "onPause(): !isFinishing(): ");
      pauseVideo();
    }
  }

  @Override
  public void onDestroy() {
    Log.v(logTag, "onDestroy");
    super.onDestroy();
    if (pipeController != null) {
      pipeController.setVideoPipeId("-1");
    }
    if (player != null) {
      player.destroy();
      player = null;
    }
    if (dtsPurchaseUtil != null) {
      dtsPurchaseUtil.release();
      dtsPurchaseUtil = null;
    }
    if (overlayHelper != null) {
      overlayHelper.detachFromParent(playerUi);
    }
    if (audioManager != null) {
      audioManager.abandonAudioFocus(this);
    }

    clearAudioTracks();
    clearSubtitleTracks();

    unregRingerModeChangedReceiver();
  }

  @JavascriptInterface
  public void saveResumeInfo(String mediaUri, long duration, long position) {

    if (mediaUri != null) {
      if (mediaUri.startsWith("http:")) {
        return;
      }
    }

    // The subtitle is stored by name, not index, and stays "" when no valid subtitle index is in
    // use.
    String selectedSubName = "";
    if (subtitleTracks != null && currentSubtitleIndex >= 0) {
      if (subtitleTracks.size() > currentSubtitleIndex) {
        SubtitleInfo subInfo = (SubtitleInfo) subtitleTracks.get(currentSubtitleIndex);
        selectedSubName = subInfo.name;
      }
    }

    int selectedAudioId = currentAudioIndex;

    VideoPositionPreferences pref = VideoPositionPreferences.getInstance(this);
    long minimumSavingDuration = pref.getResumeVideoMinimumDuration();
    // The minimum is scaled by 1000 before comparing: with a minimum of 60 the threshold is 60000,
    // so a duration of 45000 saves position 0; a negative minimum always saves 0.
    if (minimumSavingDuration < 0 || duration < minimumSavingDuration * 1000L) {
      position = 0;
    }

    long size = 0;
    // Nothing is stored for a null URI, but the log and the frame capture below still run.
    if (mediaUri != null) {
      size = MediaUriUtil.getFileSize(mediaUri);
      pref.saveResumePoint(mediaUri, size, duration, position);
      pref.saveResumeSubtitleName(mediaUri, size, selectedSubName);
      pref.saveResumeAudioTrackIndex(mediaUri, size, selectedAudioId);
    }

    Log.d(logTag, "huf.pal.VideoPlayer.saveResumePoint" +
            " url = " + mediaUri +
            "; duration = " + duration +
            "; position = " + position +
            "; size = " + size);

    // A frame is captured only for a nonzero position, so short clips and disabled saving leave no
    // picture for the resume page.
    if (position != 0) {
      String decoderesult = MediaUriUtil.getFrameName(new String[]{mediaUri});
      player.captureVideoFrame(position, decoderesult);  // decoderesult names the stored frame picture
    }

  }

  @Override
  public void onBackPressed() {
    View v = playerUi.findViewById(R.id.view_menu);
    if (v == null || v.getVisibility() == View.GONE) {
      Log.v(logTag, "onBackPressed(): ");
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (player != null) {
            player.stopPlayback();
          }
        }
      });
      super.onBackPressed();
    } else {
      hideMenu();
    }
  }

  @Override
  protected final void onSetupExtra() {
    addJavascriptInterface(this, "HUFVIDEOCONTROLLER");
    addJavascriptInterface(new PipeManager(this), "HUFPIPEMANAGER");
    addJavascriptInterface(new PalSysUtil(this), "HUFPALSYSUTIL");
    pipeController = new PipeIdHolder();
    addJavascriptInterface(pipeController, "HUFPIPECONTROLLER");
    addJavascriptInterface(new DeviceVersionInfo(), "HUFANDROIDPROFILE");
    addJavascriptInterface(VideoPositionPreferences.getInstance(this), "HUFPREFERENCESVIDEO");
  }

  @Override
  protected final String getStartUrl() {
    // Asset page loaded by the host; its script holds the playback logic that the CallJSFunction
    // calls reach.
    return "file:///android_asset/VideoPlayer.html";
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.activity_videoplayer;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without the purchase flag dtsPurchaseUtil stays null and the purchase dialogs never open.
    if (getHufPalCore().isEnabledDTSPurchase()) {
      dtsPurchaseUtil = BillingManager.getInstance(this);
    }

    pauseIntent = new Intent("com.android.music.musicservicecommand");
    pauseIntent.putExtra("command", "pause");

    // CONFIG_CLMEDIAPLAYER "0" selects the Android MediaPlayer engine, any other value autodetection.
    final boolean enableExternalPlayer = "0".equals(getString(R.string.CONFIG_CLMEDIAPLAYER));
    // The resource string chooses between the Android MediaPlayer engine and autodetection before
    // the player exists; everything below relies on this instance.
    player = new VideoPlayer(this, enableExternalPlayer
        ? CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER : CLMediaPlayerWrapper.PLAYBACK_ENGINE_AUTODETECT);
    player.setPlaybackListener(new PlayerEventListener(this));

    // CONFIG_KEYBOARD must be an integer string; parseInt throws on anything else, and only 1
    // creates the keyboard manager.
    if (1 == Integer.parseInt(getString(R.string.CONFIG_KEYBOARD))) {
      keyboardManager = new ControllerHolder(this);
    }
    // On ringer mode changes the volume bar is reset to the player volume, shown as muted when the
    // level is 0 or less.
    regRingerModeChangedReceiver(new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
        volumeController.setVolume(getVolumeLevel(), getVolumeLevel() <= 0);
      }
    });

    Intent intent = getIntent();
    String action = getIntent().getAction();
    String param = "";

    // Only the review and VIEW actions are turned into a page parameter; for a file URI the bare
    // path is used, otherwise the full URI string.
    if ("com.cooliris.media.action.REVIEW".equals(action) || Intent.ACTION_VIEW.equals(action)) {
      Uri uri_data = intent.getData();
      if (uri_data == null) {
        param = "";
      } else {
        StringBuilder sb = new StringBuilder();
        String url = "";
        if (uri_data.getScheme() != null && uri_data.getScheme().equals("file")) {
          url = uri_data.getPath();
        } else {
          url = uri_data.toString();
        }

        // Builds a JSON object text such as {"mediaResource" : "/sdcard/a.mp4", "singlePlayback" :
        // true}; quote() escapes the URL so quotes in it keep the JSON valid.
        sb.append("{\r\n");
        sb.append("\t\t\"mediaResource\" : ").append(JSONObject.quote(url) + ",\r\n");
        sb.append("\t\t\"singlePlayback\" : ").append("true\r\n");
        sb.append("}\r\n");
        param = sb.toString();
      }

    }
    // An empty parameter falls back to SharedText.text, which is then cleared so a later launch
    // does not reuse it.
    mPageParam = param.equals("") ? SharedText.text : param;

    SharedText.text = "";
    forcedLowQualityCodecs = new HashSet();
    forcedLowQualityCodecs.add(DeviceProfile.HTC_FLYER_P510E);
    forcedLowQualityCodecs.add(DeviceProfile.HTC_FLYER_P512);

    boostRtspCodecs = new HashSet();
    boostRtspCodecs.add(DeviceProfile.HTC_SENSATION_XE);
    boostRtspCodecs.add(DeviceProfile.MOTOROLA_ME863);
    boostRtspCodecs.add(DeviceProfile.GALAXY_S_I9000);
    if (player == null) { return; }
    videoView = (CLVideoView) findViewById(R.id.videoView);
    overlayView = videoView.getOverlayView();
    // The overlay starts unstretched; onConfigurationChanged and the subtitle menu switch it per
    // subtitle type.
    videoView.setOverlayStretched(false);
    player.setVideoView(videoView);
    // In debug mode a full-screen debug layer is added and the player logs into its two text
    // views.
    if (isDebugMode()) {
      LayoutInflater inflater = getLayoutInflater();
      ViewGroup debugUI = (ViewGroup) inflater.inflate(R.layout.view_videoplayer_debugger, null, false);
      addContentView(debugUI, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      TextView textViewDebugInfo = (TextView) debugUI.findViewById(R.id.textViewDebugInfo);
      TextView textViewDebug = (TextView) debugUI.findViewById(R.id.textViewDebug);
      player.enableDebugLogging(new TextViewPair(textViewDebugInfo, textViewDebug));
    }

    playerUi = findViewById(R.id.video_player_ui);
    // Themed builders need API 14+; older devices get null, and onCreate skips the dialog and
    // system UI wiring.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
      audioTrackDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
      subtitleDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    } else {
      audioTrackDialog = null;
      subtitleDialog = null;
    }

    seekBar = (SeekBar) playerUi.findViewById(R.id.seekBar);
    seekBar.setMax((int) maxProgress);
    // Only user drags report isSeeking; starting a drag sends the fraction plus "false" to
    // startSeeking and keeps the bars shown, and ending it calls endSeeking and re-evaluates the
    // controls.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          String progressString[] = new String[1];
          progressString[0] = String.valueOf(progress / maxProgress);
          CallJSFunction("huf.pal.VideoPlayer.isSeeking", progressString);
        }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {
        String progressString[] = new String[2];
        progressString[0] = String.valueOf(seekBar.getProgress() / maxProgress);
        progressString[1] = "false";
        CallJSFunction("huf.pal.VideoPlayer.startSeeking", progressString);
        setControlBarsShown(true);
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {
        CallJSFunction("huf.pal.VideoPlayer.endSeeking", null);
        showControlsIfAllowed();
      }
    });

    // Moving the volume slider tells the page and posts the new rate to the player; tracking keeps
    // the bars shown until released.
    volumeController = new VolumeBar(this, playerUi.findViewById(R.id.seekBarVolume), new VolumeListener() {
      @Override
      public final void onVolumeChanged(float currentValue) {
        CallJSFunction("huf.pal.VideoPlayer.onVolumeChange", null);
        setVolumeRate(currentValue);
      }

      @Override
      public final void onTrackingStarted() {
        setControlBarsShown(true);
      }

      @Override
      public final void onTrackingStopped() {
        showControlsIfAllowed();
      }
    });
    volumeController.setVolume(getVolumeLevel(), getVolumeLevel() <= 0);

    fileNameView = (TextView) playerUi.findViewById(R.id.layerFileName);

    // Shared by both bars: returns true so the bar keeps every touch; a press keeps the bars shown
    // and a release re-evaluates them.
    View.OnTouchListener blockViewListener = new View.OnTouchListener() {
      @Override
      public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            setControlBarsShown(true);
            break;
          case MotionEvent.ACTION_UP:
            showControlsIfAllowed();
            break;
        }
        return true;
      }
    };
    playerUi.findViewById(R.id.layerTopUI).setOnTouchListener(blockViewListener);
    playerUi.findViewById(R.id.layerBottomUI).setOnTouchListener(blockViewListener);

    // Tap on the video area. When locked, it either extends the unlock button by another 2 s or
    // fades it in. When paused or completed it shows the controls; otherwise the bar calls below
    // run.
    playerUi.findViewById(R.id.layerTouch).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View touchLayer) {
        // layer to receive touch for unlocking.
        if (controlsLocked) {
          handler.removeCallbacks(hideUnlockButtonTask);
          if (findViewById(R.id.btn_unlock).getVisibility() == View.VISIBLE) {
            handler.postDelayed(hideUnlockButtonTask, 2000);
          } else {
            handler.post(showUnlockButtonTask);
          }
        } else if (isPausedOrCompleted()) {
          showControlsIfAllowed();
        } else {
          // In this branch controlsLocked is false, so the choice rests only on whether the top
          // bar is shown.
          boolean needShowControls = isControlBarShowUp() || controlsLocked;
          if (needShowControls) {
            hideControlBars();
          } else {
            setControlBarsShown(false);
          }
        }
      }
    });

    // The HQ button starts hidden until the page calls showControlHQ.
    showControlDefault();

    if (audioTrackDialog == null) {
      Log.w(logTag, "initUI() mSelectAudioView == null");
    } else {

      audioTrackListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Neutral-button clicks arrive with a negative which, so only list items switch tracks;
          // currentAudioIndex moves only if the player accepts the mapped track id.
          if (0 <= which) {
            selectedAudioIndex = which;

            if (currentAudioIndex != selectedAudioIndex) {
              if (player.selectAudioTrack((Integer) audioTrackIds.get(selectedAudioIndex))) {
                currentAudioIndex = selectedAudioIndex;
              }
            }
            dialog.dismiss();
          }
        }
      };
      audioTrackDialog.setTitle("Audio Tracks");
      audioTrackDialog.setCancelable(true);
      audioTrackDialog.setNeutralButton("Cancel", audioTrackListener);

      if (subtitleDialog == null) {
        Log.w(logTag, "initUI() mSelectSubtitleView == null");
      } else {

        subtitleListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The last entry is the "None" item appended by loadSubtitleTracks; choosing it calls
            // selectTimedTextTrack with the first track's id and false, and records the None index
            // as current.
            if (0 <= which) {
              if (which == (subtitleTracks.size() - 1)) {
                player.selectTimedTextTrack(((SubtitleInfo) subtitleTracks.get(0)).trackId, false);
                currentSubtitleIndex = which;
                dialog.dismiss();
              } else {
                selectedSubtitleIndex = which;

                boolean isExternal = selectedSubtitleIndex < subtitleTracks.size();
                if (currentSubtitleIndex != selectedSubtitleIndex) {
                  if (player.selectTimedTextTrack(((SubtitleInfo) subtitleTracks.get(selectedSubtitleIndex)).trackId, isExternal)) {
                    currentSubtitleIndex = selectedSubtitleIndex;
                  }
                }
                dialog.dismiss();
              }

            }
          }
        };
        subtitleDialog.setTitle(getString(R.string.Subtitle_Tracks));
        subtitleDialog.setCancelable(true);
        subtitleDialog.setNeutralButton(getString(R.string.Cancel), subtitleListener);

        // The menu button starts disabled.
        ImageButton btnMenu = (ImageButton) playerUi.findViewById(R.id.ImageButtonMenu);
        btnMenu.setEnabled(false);

        // Whenever the subtitle overlay draws while the bars are shown, the control layer is
        // invalidated on the UI thread; findViewById on playerUi with its own id returns playerUi
        // itself.
        overlayView.setOnDrawnListener(new VideoOverlayView.OnDrawnListener() {
          @Override
          public void OnDrawn(VideoOverlayView view) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (isControlBarShowUp()) {
                  playerUi.findViewById(R.id.video_player_ui).invalidate();
                }
              }
            });
          }
        });

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
          final View decorView = getWindow().getDecorView();
          // When the status bar comes back (FULLSCREEN flag cleared), a tap on the touch layer is
          // simulated so the same tap logic runs.
          decorView.setOnSystemUiVisibilityChangeListener(
              new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public final void onSystemUiVisibilityChange(int visibility) {
                  if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    playerUi.findViewById(R.id.layerTouch).performClick();
                  }
                }
              });
          // Initial state: status bar hidden, navigation bar still allowed.
          setSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        ControlBar topBar = (ControlBar) playerUi.findViewById(R.id.layerTopUI);
        topBar.setBarAnimationListener(controlBarListener);
      }
    }

    updateLayoutSizes();
    setupAds();
    // The unlock button cancels the pending fade-out, disappears, clears the lock, returns
    // orientation to the sensor and re-evaluates the controls.
    final View unlock = findViewById(R.id.btn_unlock);
    if (unlock != null) {
      unlock.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handler.removeCallbacks(hideUnlockButtonTask);
          View view = findViewById(R.id.btn_unlock);
          if (view != null) {
            view.clearAnimation();
            view.setVisibility(View.GONE);
          }
          controlsLocked = false;
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
          showControlsIfAllowed();
        }
      });
    }

  } // end of onCreate()

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.w(logTag, "onConfigurationChanged " + newConfig.toString());
    super.onConfigurationChanged(newConfig);

    if (player != null) {

      player.updateVideoSize();

      if (videoView != null) {
        // SSA/ASS subtitles keep the overlay unstretched with no padding; other subtitles use a
        // stretched overlay with bottom padding.
        if (this.isSubStationAlphaSubtitle(this.currentSubtitleIndex) == true) {
          videoView.setOverlayStretched(false);
          applySubtitlePadding(0);
        } else {
          videoView.setOverlayStretched(true);
          final float pad;
          // Taking the shorter or longer side makes the result independent of which side is
          // currently the width: a 1920x1080 view gets 64.8 px in landscape (6% of 1080) and 288
          // px in portrait (15% of 1920).
          if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (videoView.getHeight() > videoView.getWidth()) {
              pad = videoView.getWidth() * 0.06f;
            } else {
              pad = videoView.getHeight() * 0.06f;
            }
          } else {
            if (videoView.getHeight() > videoView.getWidth()) {
              pad = videoView.getHeight() * 0.15f;
            } else {
              pad = videoView.getWidth() * 0.15f;
            }
          }
          applySubtitlePadding(pad);
        }
      }

      if (playerUi != null) {
        // A showing flyout gets its weight from the new configuration's resources; the menu is
        // then closed either way.
        View menuFlyout = playerUi.findViewById(R.id.view_menu_flyout);
        if (menuFlyout != null) {
          boolean isFlyoutShowing = menuFlyout.getVisibility() == View.VISIBLE;
          if (isFlyoutShowing) {
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) menuFlyout.getLayoutParams();
            layout.weight = App.getInteger(R.integer.videoplayer_menu_weight);
          }
          hideMenu();
        }
      }

      if (playerUi != null) {
        View viewResume = playerUi.findViewById(R.id.view_resume);
        if (viewResume != null) {
          boolean isResumeShowing = viewResume.getVisibility() == View.VISIBLE;
          if (isResumeShowing) {
            // Clearing to 0 first matters because setBackgroundResource returns early when given
            // the id it already holds, so the drawable would not be reloaded for the new
            // configuration.
            View defaultFrame = viewResume.findViewById(R.id.view_resume_default_frame);
            defaultFrame.setBackgroundResource(0);
            defaultFrame.setBackgroundResource(R.drawable.bg_resume_full);

            View maskFrame = viewResume.findViewById(R.id.view_resume_mask_frame);
            maskFrame.setBackgroundResource(0);
            maskFrame.setBackgroundResource(R.drawable.bg_resume);

            // The resume page weights come from integer resources that can differ per orientation.
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0,
                getResources().getInteger(R.integer.videoplayer_resume_button_weight));
            viewResume.findViewById(R.id.layout_resume).setLayoutParams(buttonLayout);
            viewResume.findViewById(R.id.layout_restart).setLayoutParams(buttonLayout);

            LinearLayout.LayoutParams resumeLayout = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getInteger(R.integer.videoplayer_resume_left_mergin_weight));
            viewResume.findViewById(R.id.view_resume_mergin_left).setLayoutParams(resumeLayout);

            LinearLayout.LayoutParams frameLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0,
                getResources().getInteger(R.integer.videoplayer_resume_background_bottom_weight));
            viewResume.findViewById(R.id.view_resume_frame_mergin_bottom).setLayoutParams(frameLayout);
          }
        }
      }

      updateLayoutSizes();

      if (playerUi != null) {
        // The ad view is detached, removed and inflated again from the layout for the new
        // configuration, then rebound; a paused player gets its controls and ad back.
        overlayHelper.detachFromParent(playerUi);

        View ad = playerUi.findViewById(R.id.layout_advertisement);
        if (ad != null) {
          ViewGroup parent = (ViewGroup) ad.getParent();
          if (parent != null) {
            parent.removeView(ad);
          }
        }

        ViewGroup playerGroup = (ViewGroup) playerUi;
        playerGroup.addView(getLayoutInflater().inflate(R.layout.view_admob_videoplayer, playerGroup, false));

        setupAds();
        if (isPausedOrCompleted()) {
          showControlsIfAllowed();
        }
      }
    }

  }

  private void updateLayoutSizes() {
    // Sizes the volume bar from its dimen, stretches both bars and the resume page to the display
    // size, and pins the bottom bar to the bottom edge.
    if (playerUi != null) {
      View volume = playerUi.findViewById(R.id.seekBarVolume);
      if (volume != null) {
        int width = (int) getResources().getDimension(R.dimen.volume_bar_width);
        volume.getLayoutParams().width = width;
      }

      Point screen = getHufPalCore().getDisplaySize();
      View topUi = playerUi.findViewById(R.id.layerTopUI);
      if (topUi != null) {
        topUi.getLayoutParams().width = screen.x;
      }
      View bottomUi = playerUi.findViewById(R.id.layerBottomUI);
      if (bottomUi != null) {
        bottomUi.getLayoutParams().width = screen.x;
        // Measured unconstrained so its natural height is known: with a display height of 1080 and
        // a measured height of 120, topMargin becomes 960. The cast requires a RelativeLayout
        // parent.
        bottomUi.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ((RelativeLayout.LayoutParams) bottomUi.getLayoutParams()).topMargin = screen.y - bottomUi.getMeasuredHeight();
      }
      View resume = playerUi.findViewById(R.id.view_resume);
      if (resume != null) {
        resume.getLayoutParams().width = screen.x;
        resume.getLayoutParams().height = screen.y;
      }
    }
  }

  public void refreshAudioMenu() {
    // Rebuilds the audio list only while the menu is open, for example after the purchase dialog
    // is dismissed.
    View v = playerUi.findViewById(R.id.view_menu);
    if (v != null && v.getVisibility() == View.VISIBLE) {
      initAudioTrackMenu();
    }
  }

  public void notifyDtsPurchase() {
    // Asks for the purchase price: success passes a price string to the dialog; failure passes an
    // Integer code, where 3 shows a blocking dialog whose button backs out and any other code
    // shows the dialog without a price.
    if (dtsPurchaseUtil != null) {
      dtsPurchaseUtil.queryPrice(new AsyncCallback() {
        @Override
        public void onFailure(final Object data) {
          final int price = (Integer) data;
          if (3 == price) {
            if (!isFinishing()) {
              String deviceName = App.getResString(R.string.PowerDVD_Android);
              String messageFormat = App.formatMessage(new Object[]{deviceName});
              new DialogController(VideoPlayerController.this).showBlockDialog(
                  deviceName, messageFormat, App.getResString(R.string.Back),
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      onBackPressed();
                    }
                  });
            }
          } else {
            showDtsPurchaseDialog(null);
          }
        }

        @Override
        public void onSuccess(final Object data) {
          String priceStr = (String) data;
          showDtsPurchaseDialog(priceStr);
        }
      });
    }
  }

  private void showDtsPurchaseDialog(final String priceStr) {
    // Does nothing once finishing. The upgrade label gets " (price)" appended only for a non-empty
    // price, for example "Upgrade (1.99)".
    if (!isFinishing()) {
      final String buy = TextUtils.isEmpty(priceStr) ? "" : (" (" + priceStr + ")");
      final DialogController dialogController = new DialogController(this);
      dialogController.showBlockDialog(
          App.getResString(R.string.DTS_Audio),
          App.getResString(R.string.PurchaseDTSInformation),
          App.getResString(R.string.no_thanks),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // "No thanks" closes the dialog and rebuilds the audio menu.
              dialogController.hideDialog();
              refreshAudioMenu();
            }
          },
          App.getResString(R.string.Upgrade) + buy,
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (dtsPurchaseUtil != null) {
                dialogController.hideDialog();
                // A completed purchase reopens the current video through the player.
                dtsPurchaseUtil.launchPurchase(VideoPlayerController.this, new PurchaseCallback() {
                  @Override
                  public void onPurchased() {
                    player.reopenVideo();

                  }

                  @Override
                  public void onPurchaseError(int responseCode) {
                    // Error code 3 shows the back-out dialog, code 2 reports the item as already
                    // purchased and reopens the video, and any other code shows this dialog again
                    // with the same price.
                    if (3 == responseCode) {
                      if (!isFinishing()) {
                        String deviceName = App.getResString(R.string.PowerDVD_Android);
                        String messageFormat = App.formatMessage(new Object[]{deviceName});
                        new DialogController(VideoPlayerController.this).showBlockDialog(
                            deviceName, messageFormat, App.getResString(R.string.Back),
                            new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                onBackPressed();
                              }
                            });
                      }
                    } else if (2 == responseCode) {
                      dialogController.showBlockDialog(R.string.item_purchased);
                      player.reopenVideo();
                    } else {
                      showDtsPurchaseDialog(priceStr);
                    }
                  }
                });
              }
            }
          });
    }
  }

  private void initAudioTrackMenu() {
    // Rebuilds the audio radio list from scratch, loading track data from the player on first use;
    // the section shows only with two or more tracks and is hidden otherwise.
    Log.d(logTag, "initAudioTrackOptions mAudioStreamCurrIdx = " + currentAudioIndex);
    RadioGroup RadioGroupAudioTrack = (RadioGroup) playerUi.findViewById(R.id.RadioGroupAudioTrack);
    RadioGroupAudioTrack.removeAllViews();

    if (null == audioTrackNames) {
      loadAudioTracks();
    }

    if (null != audioTrackNames && 1 < audioTrackNames.length) {
      for (int i = 0; i < audioTrackNames.length; ++i) {
        final int trackIndex = i;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A separator line goes before every row except the first.
        if (0 != i) {
          View line = new View(this);
          line.setBackgroundResource(R.drawable.line_video_menu);
          line.setLayoutParams(lp);
          RadioGroupAudioTrack.addView(line);
        }
        RadioButton radio = createRadioButton();
        radio.setText(audioTrackNames[i]);
        radio.setSingleLine(true);
        radio.setPadding(radio.getPaddingLeft(), 10, radio.getPaddingRight(), 10);
        RadioGroupAudioTrack.addView(radio);

        // The current track is checked before its listener is attached, so rebuilding the menu
        // does not send a track switch to the player.
        if (i == currentAudioIndex) {
          radio.setChecked(true);
        }

        radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              selectedAudioIndex = trackIndex;
              // While playing or paused, currentAudioIndex moves only if the player accepts the
              // track; with no player or after completion the choice is just recorded.
              if (player != null && player.getState() != PlayerState.PLAYBACK_COMPLETED) {
                if (player.selectAudioTrack((Integer) audioTrackIds.get(selectedAudioIndex))) {
                  currentAudioIndex = selectedAudioIndex;
                }
              } else {
                currentAudioIndex = selectedAudioIndex;
              }
            }
          }
        });
      }

      playerUi.findViewById(R.id.viewAudioTracksMenu).setVisibility(View.VISIBLE);
      RadioGroupAudioTrack.setVisibility(View.VISIBLE);
    } else {
      playerUi.findViewById(R.id.viewAudioTracksMenu).setVisibility(View.GONE);
    }
  }

  /**
   * Full-width radio with the menu drawable and opaque black text.
   */
  private RadioButton createRadioButton() {
    RadioButton radio = new RadioButton(this);
    ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    radio.setButtonDrawable(R.drawable.state_radio_btn);
    radio.setLayoutParams(rlp);
    radio.setTextColor(Color.argb(255, 0, 0, 0));
    return radio;
  }

  /**
   * True only for the SSA or ASS MIME types; a negative or out-of-range index or a missing list
   * gives false, as does any exception while reading the entry.
   */
  boolean isSubStationAlphaSubtitle(int subtitleIndex) {
    boolean isASS = false;

    if (subtitleIndex < 0 || subtitleTracks == null || subtitleTracks.size() <= subtitleIndex) {
      return isASS;
    }

    try {
      SubtitleInfo subInfo = (SubtitleInfo) subtitleTracks.get(subtitleIndex);
      String mimeType = subInfo.mimeType;
      Log.d(logTag, "[isSRTSubtitle] MIMEType = " + mimeType);
      if ("application/x-ssa".equals(mimeType) || "application/x-ass".equals(mimeType)) {
        isASS = true;
      }
    } catch (Exception e) {
      Log.w(logTag, "[isSubStationAlphaSubtitle] Exception e = " + e);
    }

    return isASS;
  }


  /** SSA/ASS subtitles: the video keeps the overlay's own layout, without added padding. */
  void stretchVideoToOverlay() {
    applySubtitlePadding(0);
  }

  /** Other subtitles: padded by a share of the view, as after a rotation. */
  void setVideoFullscreen() {
    if (videoView == null) {
      return;
    }
    // Same rule as in onConfigurationChanged but with min/max: a 1280x720 view gives 43.2 px in
    // landscape and 192 px in portrait.
    int shortSide = Math.min(videoView.getWidth(), videoView.getHeight());
    int longSide = Math.max(videoView.getWidth(), videoView.getHeight());
    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    applySubtitlePadding(landscape ? shortSide * 0.06f : longSide * 0.15f);
  }

  /** The next prepared file no longer starts at the resume point. */
  void cleanAutoPlay() {
    autoPlayEnabled = false;
  }

  /** After an error: loading ends and the controls show where playback stopped. */
  void onShowProgress() {
    toggleLoading(false);
    setControlBarsShown(true);
  }

  /** Moves the key focus to the bottom control bar. */
  void focusControllerPanel() {
    // Posted through the handler; does nothing if the control layout is gone.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (playerUi != null) {
          playerUi.findViewById(R.id.layerBottomUI).requestFocus();
        }
      }
    });
  }

  private void applySubtitlePadding(float pad) {
    if (videoView == null) {
      return;
    }

    // Each call replaces the overlay style: view styles are copied from the current overlay, then
    // bottom padding, a black shadow of radius 5 and stroke width 3 are set.
    VideoOverlayStyle newStyle = new VideoOverlayStyle.Builder()
        .inheritViewStyles(videoView.getOverlayView())
        .setPaddingBottom(pad)
        .setShadowLayer(5f, 0, 0, Color.BLACK)
        .setStrokeWidth(3)
        .build();
    videoView.setOverlayStyle(newStyle);
  }

  /**
   * Takes a View so it can serve as a click handler; behaves like the Back key.
   */
  public void clickBackButton(View v) {
    onBackPressed();
  }

  public void clickLockButton(View v) {

    controlsLocked = true;

    int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
    Point screen = getHufPalCore().getDisplaySize();
    int width = screen.x;
    int height = screen.y;
    // True when the screen shape disagrees with the rotation's parity; a 1280x800 screen at
    // rotation 0 gives true, so the rotation becomes 1 and LANDSCAPE is requested. A square screen
    // gives false.
    boolean naturalPortrait = ((width < height) && ((displayRotation % 2) != 0)) ||
        ((width > height) && ((displayRotation % 2) == 0));
    if (naturalPortrait) {
      displayRotation++;
      displayRotation %= 4;
    }

    switch (displayRotation) {
      case Surface.ROTATION_0:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case Surface.ROTATION_90:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case Surface.ROTATION_180:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        break;
      case Surface.ROTATION_270:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        break;
      default:
        break;
    }

    overlayHelper.hideAd(true);
    hideControlBars();
  }

  @JavascriptInterface
  public void hideMenu() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (playerUi != null) {
          View menu = playerUi.findViewById(R.id.view_menu);
          if (menu == null) {
            showControlsIfAllowed();
            return;
          }
          if (menu.getVisibility() != View.GONE) {
            menu.setVisibility(View.GONE);
            showControlsIfAllowed();
          }
        }
      }
    });
  }

  public void clickMenuButton(View v) {

    View body = playerUi.findViewById(R.id.view_menu);
    body.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideMenu();
      }
    });
    body.setVisibility(View.VISIBLE);

    View flyout = playerUi.findViewById(R.id.view_menu_flyout);
    if (flyout != null) {
      Point screen = getHufPalCore().getDisplaySize();
      Point window = getHufPalCore().getWindowSize();
      int flyoutHeight = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_bottom);
      int flyoutWidth = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_right);
      ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) flyout.getLayoutParams());
      // Offsets by the window/display difference: window height 1200, display height 1128 and a 40
      // px dimen give a bottom margin of 112.
      mlp.bottomMargin = flyoutHeight + (window.y - screen.y);
      mlp.rightMargin = window.x - screen.x + flyoutWidth;
    }

    initAudioTrackMenu();

    RadioGroup RadioGroupSubtitles = (RadioGroup) playerUi.findViewById(R.id.RadioGroupSubtitles);
    RadioGroupSubtitles.removeAllViews();

    if (null == subtitleTracks) {
      loadSubtitleTracks();
    }

    // More than one entry means at least one real track besides the appended "None".
    if (null != subtitleTracks && 1 < subtitleTracks.size()) {

      // With nothing chosen yet, "None" (the last entry) is marked.
      if (-1 == currentSubtitleIndex) {
        currentSubtitleIndex = subtitleTracks.size() - 1;
      }

      for (int i = 0; i < subtitleTracks.size(); ++i) {
        final int trackIndex = i;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (0 != i) {
          View line = new View(this);
          line.setBackgroundResource(R.drawable.line_video_menu);
          line.setLayoutParams(lp);
          RadioGroupSubtitles.addView(line);
        }
        RadioButton newRaio = createRadioButton();
        SubtitleInfo thisSubtitle = (SubtitleInfo) subtitleTracks.get(i);
        newRaio.setText(thisSubtitle.displayName);
        newRaio.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
        newRaio.setSingleLine(true);
        newRaio.setPadding(newRaio.getPaddingLeft(), 10, newRaio.getPaddingRight(), 10);
        // The listener is attached before setChecked below, so marking the current entry runs it,
        // and each opening of the menu re-applies the current track and padding.
        newRaio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              Log.d(logTag, "setOnSubtitleSelected index = " + trackIndex);

              // The previous real track is switched off first; picking "None" stops after this,
              // since only indices below the last turn a track on.
              if (subtitleTracks != null && (subtitleTracks.size() - 1) > selectedSubtitleIndex) {
                player.selectTimedTextTrack(((SubtitleInfo) subtitleTracks.get(selectedSubtitleIndex)).trackId, false);
              }

              if (subtitleTracks != null && (subtitleTracks.size() - 1) > trackIndex) {
                selectedSubtitleIndex = trackIndex;

                player.selectTimedTextTrack(((SubtitleInfo) subtitleTracks.get(selectedSubtitleIndex)).trackId, true);

                if (videoView != null) {
                  if (isSubStationAlphaSubtitle(trackIndex) == true) {
                    videoView.setOverlayStretched(false);
                    applySubtitlePadding(0);
                  } else {
                    videoView.setOverlayStretched(true);
                    final float pad;
                    // The view height is used in both cases: 15% when taller than wide, 6%
                    // otherwise; for a 1920x1080 view that is 64.8 px.
                    if (videoView.getHeight() > videoView.getWidth()) {
                      pad = videoView.getHeight() * 0.15f;
                    } else {
                      pad = videoView.getHeight() * 0.06f;
                    }
                    applySubtitlePadding(pad);
                  }
                }
              }

              // Recorded even for "None", so saveResumeInfo then stores the "None" entry's name.
              currentSubtitleIndex = trackIndex;
            }
          }
        });

        RadioGroupSubtitles.addView(newRaio);
        if (currentSubtitleIndex == i) {
          newRaio.setChecked(true);
        }
      }

      playerUi.findViewById(R.id.viewSubtitleMenu).setVisibility(View.VISIBLE);
      RadioGroupSubtitles.setVisibility(View.VISIBLE);
    } else {
      // With no subtitle list, an unset index becomes 0 and the section is hidden.
      if (-1 == currentSubtitleIndex) {
        currentSubtitleIndex = 0;
      }
      playerUi.findViewById(R.id.viewSubtitleMenu).setVisibility(View.GONE);
    }

    overlayHelper.hideAd(true);
    setControlBarsShown(true);

  }

  public void clickPrevButton(View v) {
    // Asks the page for the previous item (-1); Next sends 1, and media keys use the same path.
    CallJSFunction("huf.pal.VideoPlayer.Next", new String[]{"-1", "true"});
  }

  public void clickNextButton(View v) {
    CallJSFunction("huf.pal.VideoPlayer.Next", new String[]{"1", "true"});
  }

  public void clickPlayButton(View v) {
    CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
  }

  public void clickPauseButton(View v) {
    CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
  }

  public void clickHQButton(View v) {
    // The page switches quality; the button's selected state flips locally and resetUI clears it.
    CallJSFunction("huf.pal.VideoPlayer.switchQuality", null);
    v.setSelected(!v.isSelected());
  }

  final void loadAudioTracks() {
    // Replaces both lists with the player's names and ids; needs a non-null player.
    clearAudioTracks();
    audioTrackNames = player.getAudioTrackLanguages();
    audioTrackIds = player.getAudioTrackIndexes();
  }

  private void clearAudioTracks() {
    if (audioTrackNames != null) {
      audioTrackNames = null;
    }
    if (audioTrackIds != null) {
      audioTrackIds.clear();
      audioTrackIds = null;
    }
  }

  // Maps a player audio track id to its position in the audio track list.
  int getAudioTrackListIndex(int playerIndex) {
    if (audioTrackIds != null) {
      for (int i = 0; i < audioTrackIds.size(); ++i) {
        if ((Integer) audioTrackIds.get(i) == playerIndex) {
          Log.d(logTag, "getAudioTrackListIndex playerindex:" + playerIndex + " result:" + i);
          return i;
        }
      }
    }
    return 0;
  }

  @SuppressLint("InlinedApi")
  final void loadSubtitleTracks() {
    Log.i(logTag, "getSubtitleFileInfo");
    clearSubtitleTracks();
    subtitleTracks = player.getSubtitleInformation();
    if (subtitleTracks != null) {
      subtitleTracks.add(new SubtitleInfo("", getString(R.string.None), 3, "", 0));
    }
  }

  private void clearSubtitleTracks() {
    if (subtitleTracks != null) {
      subtitleTracks.clear();
      subtitleTracks = null;
    }
  }

  public void updateVideoCount(int count) {
    // The count is stored on the caller's thread; the buttons are updated on the UI thread.
    videoCount = count;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (playerUi != null) {
          playerUi.findViewById(R.id.ImageButtonNext).setEnabled(videoCount > 1);
          playerUi.findViewById(R.id.ImageButtonPrevious).setEnabled(videoCount > 1);
        }
      }
    });
  }

  @JavascriptInterface
  public void hideResumePage() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View v = playerUi.findViewById(R.id.view_resume);
        if (v != null) {
          v.setVisibility(View.GONE);
        }
        Button top_btn = (Button) v.findViewById(R.id.resume_top_back_button);
        top_btn.setOnClickListener(null);


        Button resumeBtn = (Button) v.findViewById(R.id.btn_resume);
        resumeBtn.setOnClickListener(null);


      }
    });
  }

  @JavascriptInterface
  public void showResumePage(final String mediaTime, final String mediaUri, final String mediaTitle) {
    setSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final View v = playerUi.findViewById(R.id.view_resume);
        if (v != null) {
          v.setVisibility(View.VISIBLE);

          // The touch listener returns false and the empty click listener makes the page
          // clickable, so taps are taken by the page instead of the player layers below.
          v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
              return false;
            }
          });

          v.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
            }
          });

          Button top_btn = (Button) v.findViewById(R.id.resume_top_back_button);
          top_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
              CallJSFunction("huf.pal.VideoPlayer.Stop", null);
            }
          });


          final Button resumeBtn = (Button) v.findViewById(R.id.btn_resume);
          // Resume and restart both hide the page and drop their own listener, so a second tap
          // cannot fire, then report "true" or "false" to onResumePageCallback.
          resumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
              v.setVisibility(View.GONE);
              resumeBtn.setOnClickListener(null);
              String[] resumeFlag = new String[1];
              resumeFlag[0] = "true";
              CallJSFunction("huf.pal.VideoPlayer.onResumePageCallback", resumeFlag);
            }
          });

          final Button restartBtn = (Button) v.findViewById(R.id.btn_restart);
          restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
              v.setVisibility(View.GONE);
              restartBtn.setOnClickListener(null);
              String[] resumeFlag = new String[1];
              resumeFlag[0] = "false";
              CallJSFunction("huf.pal.VideoPlayer.onResumePageCallback", resumeFlag);
            }
          });

          final TextView titleTextView = (TextView) v.findViewById(R.id.resume_textview);
          titleTextView.setText(mediaTitle);

          final TextView timeTextView = (TextView) v.findViewById(R.id.resume_position_textview);
          timeTextView.setText(getString(R.string.from) + " " + mediaTime);

          // Looks for <storage>/FrameCapture/<name>.png, where the name comes from the same
          // getFrameName call that saveResumeInfo passes to captureVideoFrame; without the folder
          // the frame view keeps its previous state.
          String dstFilePath = MediaUriUtil.getFrameName(new String[]{mediaUri});
          File folder = new File(MediaUriUtil.getStorageDir(VideoPlayerController.this), "FrameCapture");
          if (folder.exists()) {
            File thumbnailFile = new File(folder, dstFilePath + ".png");

            Log.d(logTag, "showResumePage frameFile = " + thumbnailFile);

            if (thumbnailFile.exists()) {
              Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFile.getPath());
              ImageView frameView = (ImageView) v.findViewById(R.id.view_resume_frame);
              frameView.setVisibility(View.VISIBLE);
              frameView.setImageBitmap(bitmap);
            } else {
              Log.d(logTag, "showResumePage !frameFile.exists()");
              ImageView frameView = (ImageView) v.findViewById(R.id.view_resume_frame);
              frameView.setVisibility(View.INVISIBLE);
            }
          }

        }
      }
    });
  }

  public void resetUI() {
    // Posted and skipped while uiLocked; only clears the HQ button's selected state.
    if (!uiLocked) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Log.i(logTag, "resetUI");
          playerUi.findViewById(R.id.ImageButtonHQ).setSelected(false);
        }
      });
    }
  }

  public void setVolume(final String message) {
    // The message serves both as a double for the mute test and as the int level, so it must be an
    // integer string: "30" gives level 30 unmuted and "0" gives muted.
    if (!uiLocked) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Log.v(logTag, "setVolume: position: " + message);
          CallJSFunction("huf.pal.VideoPlayer.onVolumeChange", null);
          double position = message != null ? Double.parseDouble(message) : 0;
          volumeController.setVolume(Integer.parseInt(message), position <= 0);
        }
      });
    }
  }

  @JavascriptInterface
  public void setTime(final String position, final String maxTime, final String message) {
    if (!uiLocked) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (playerUi != null) {
            if (isControlBarShowUp()) {
              playerUi.findViewById(R.id.video_player_ui).invalidate();
            }
            if (!seeking) {
              TextView currentView = (TextView) playerUi.findViewById(R.id.textViewCurrent);
              if (currentView != null) {
                currentView.setText(position);
              }
              TextView durationView = (TextView) playerUi.findViewById(R.id.textViewDuration);
              if (durationView != null) {
                durationView.setText(maxTime);
              }
              try {
                double progress = Double.valueOf(message);
                seekBar = (SeekBar) playerUi.findViewById(R.id.seekBar);
                seekBar.setProgress((int) (progress * seekBar.getMax()));
              } catch (Exception e) {
                Log.e(logTag, "Cannot setTime", e);
              }
            }
          }
        }
      });
    }
  }

  public void toggleLoading(final boolean show) {
    // Posted through the handler, so it can be called from any thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        Log.v(logTag, "toggleLoading: show: " + show);
        if (show) {
          findViewById(R.id.layerLoading).setVisibility(View.VISIBLE);
        } else {
          findViewById(R.id.layerLoading).setVisibility(View.GONE);
        }
      }
    });
  }

  @JavascriptInterface
  public void showControlHQ() {
    if (!uiLocked) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (playerUi != null) {
            playerUi.findViewById(R.id.ImageButtonHQ).setVisibility(View.VISIBLE);
          }
        }
      });
    }
  }

  @JavascriptInterface
  public void showControlDefault() {
    if (!uiLocked) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (playerUi != null) {
            playerUi.findViewById(R.id.ImageButtonHQ).setVisibility(View.GONE);
          }
        }
      });
    }
  }

  @JavascriptInterface
  public void showControlLocal() {
    if (!uiLocked) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (playerUi != null) {
            playerUi.findViewById(R.id.ImageButtonHQ).setVisibility(View.GONE);
          }
        }
      });
    }
  }

  @JavascriptInterface
  public void togglePlayPause(final boolean isPlay) {
    if (!uiLocked) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (playerUi != null) {
            Log.v(logTag, "togglePlayPause: isPlay: " + isPlay);
            playerUi.findViewById(R.id.ImageButtonPause).setVisibility(isPlay ? View.GONE : View.VISIBLE);
            playerUi.findViewById(R.id.ImageButtonPlay).setVisibility(isPlay ? View.VISIBLE : View.GONE);
          }
        }
      });
    }
  }

  @Override
  public void onAttachedToWindow() {
    Log.i(logTag, "onAttachedToWindow");
    setControlBarsShown(false);
  }

  @JavascriptInterface
  public boolean isControlBarShowUp() {
    return ((ControlBar) playerUi.findViewById(R.id.layerTopUI)).isBarShown();
  }

  private void setControlBarsShown(boolean keep) {
    // Does nothing while locked, so the bars stay hidden until the unlock button clears the lock.
    if (!controlsLocked) {
      bringControlsToFront();
      ((ControlBar) playerUi.findViewById(R.id.layerTopUI)).setAnimatedVisible(keep);
      ((ControlBar) playerUi.findViewById(R.id.layerBottomUI)).setAnimatedVisible(keep);
    }
  }

  /**
   * Hides both bars regardless of the lock.
   */
  final void hideControlBars() {
    bringControlsToFront();
    ((ControlBar) playerUi.findViewById(R.id.layerTopUI)).hideBar();
    ((ControlBar) playerUi.findViewById(R.id.layerBottomUI)).hideBar();
  }

  private void bringControlsToFront() {
    // Posted so the control layer is raised and laid out on the handler's thread after the current
    // work.
    handler.post(new Runnable() {
      @Override
      public void run() {
        playerUi.bringToFront();
        playerUi.requestLayout();
      }
    });
  }

  @TargetApi(16)
  final void setSystemUiFlags(final int flags) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          getWindow().getDecorView().setSystemUiVisibility(flags);
        }
      });

    }
  }

  public void playVideo(String folder, String url) {
    // Defaults: title "(Unknown)", capture point -1, no autoplay and no loop.
    playVideo(folder, url, "(Unknown)", -1, "false", "false");
  }

  public void playVideo(final String folder, final String url, final String title, final int capturePointMs, final String autoPlay, final String loop) {
    // The flags are set at once on the caller's thread, while the open is posted; hideControls
    // also runs at once, before the video opens.
    autoPlayEnabled = "true".equals(autoPlay);
    loopEnabled = "true".equals(loop);
    handler.post(new Runnable() {
      @Override
      public void run() {
        currentUrl = url;
        if (player != null) {
          String filename = title;
          boolean emptyTitle = TextUtils.isEmpty(filename);
          // With no title, the file name is taken from the URI's path, or "" when the URL or
          // folder is empty.
          if (emptyTitle) {
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(folder)) {
              filename = "";
            } else {
              filename = MediaUriUtil.getFileName(MediaUriUtil.getPathFromUri(VideoPlayerController.this, Uri.parse(url)));
            }
          }
          fileNameView.setText(filename);
          // Other music is told to pause and audio focus is requested before opening.
          sendPauseBroadcast();
          player.openVideo(folder, url, capturePointMs);
        }
      }
    });
    hideControls();
  }

  @JavascriptInterface
  public void pauseVideo() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (player != null) {
          player.pauseVideo();
          showControlsIfAllowed();
        }
      }
    });
  }

  @JavascriptInterface
  public void playPauseVideo() {
    hideControls();
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (player != null) {
          sendPauseBroadcast();
          player.playVideo();
        }
      }
    });
  }

  public void stopVideo() {
    stopVideo(false);
  }

  public void stopVideo(final boolean keepState) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (player != null) {
          player.stopVideo(keepState);
        }
      }
    });
  }

  public PlayerState getCurState() {
    // Safe to call after onDestroy: gives DESTROY, 0 or false once the player is gone.
    return player == null ? PlayerState.DESTROY : player.getState();
  }

  public int getDuration() {
    return player == null ? 0 : player.getDuration();
  }

  public int getPosition() {
    return player == null ? 0 : player.getCurrentPosition();
  }

  public void seekTo(final int position) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (player != null) {
          player.seekTo(position);
        }
      }
    });
  }

  public boolean isPlaying() {
    return player == null ? false : player.isPlaying();
  }

  public void sendPauseBroadcast() {
    // Sends the "pause" command broadcast, then asks for full focus on the music stream;
    // audioManager must already be set.
    Log.v(logTag, "sendPauseBroadcast()");
    sendBroadcast(pauseIntent);
    audioManager.requestAudioFocus(VideoPlayerController.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  public void setVolumeRate(float rate) {
    // Posted; the player applies the rate later, and not at all if it is gone by then.
    final float volume = rate;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (player != null) {
          player.setVolume(volume);
        }
      }
    });
  }

  public int getVolumeLevel() {
    return player == null ? 0 : player.getVolume();
  }

  public void setMute(final boolean m) {
    // After muting, the volume thumb is redrawn from the volume bar's own sound state.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (player != null) {
          player.setMuted(m);
          volumeController.updateThumb(volumeController.isSoundOn());
        }
      }
    });
  }

  public boolean isForcedLowQualityPlayback() {
    // Throws if no instance has run onCreate, since the set is null until then.
    return forcedLowQualityCodecs.contains(DeviceProfile.getCurrent());
  }

  public boolean isBoostRTSP() {
    return boostRtspCodecs.contains(DeviceProfile.getCurrent());
  }

  public void setUserAgent(String userAgent) {
    // Unlike most player calls this runs directly on the caller's thread and needs a player.
    player.setUserAgent(userAgent);
  }

  @Override
  public void onMediaKeyPrevious() {
    clickPrevButton(null);
  }

  @Override
  public void onMediaKeyNext() {
    clickNextButton(null);
  }

  @Override
  public void onMediaKeyPlayPause() {
    clickPlayButton(null);
  }

  @Override
  public MediaKeyListener getCurrentController() {
    return this;
  }

  private void setupAds() {
    // Attaches the ad to the control layer; the delay comes from the AD_HIDDEN_MINUTES_DURATION
    // resource, and a tap on the ad hides the bars.
    overlayHelper.attachToParent(playerUi);
    int delayMinutes = App.getInteger(R.integer.AD_HIDDEN_MINUTES_DURATION);
    overlayHelper.bindAdView(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideControlBars();
      }
    }, delayMinutes);
  }

  final void showControlsIfAllowed() {
    // The one gate for showing controls: the ad and bars show only when isPausedOrCompleted is
    // true and nothing is locked, and in every other case both are hidden.
    if (isPausedOrCompleted() && !controlsLocked) {
      overlayHelper.showAd(true);
      setControlBarsShown(true);
    } else {
      hideControls();
    }
  }

  private void hideControls() {
    // Hides the ad and asks the bars to hide; while locked the bar call does nothing.
    overlayHelper.hideAd(true);
    setControlBarsShown(false);
  }

  @TargetApi(17)
  final boolean isPausedOrCompleted() {
    if (isFinishing()) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
      return false;
    }
    if (playerUi == null || player == null) {
      return false;
    }
    View menu = playerUi.findViewById(R.id.view_menu);
    if (menu != null && menu.getVisibility() == View.VISIBLE) {
      return false;
    }
    PlayerState state = player.getState();
    if (state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED) {
      return overlayHelper.canShowAd();
    }
    return false;
  }
}

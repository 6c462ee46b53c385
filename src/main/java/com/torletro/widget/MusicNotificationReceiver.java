/*
 * Receives music-service command broadcasts and forwards notification commands 1 to 4 to the
 * host's script music controller. Any other command is only logged.
 */
package com.torletro.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torletro.huf4android.HufHost;
import com.torletro.player.MediaNotifier;

public class MusicNotificationReceiver extends BroadcastReceiver {
  private final String TAG = MusicNotificationReceiver.class.getSimpleName();
  final MusicPlayerWidget widget;

  public MusicNotificationReceiver(MusicPlayerWidget widget) {
    this.widget = widget;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // A null intent, or an intent with any other action, is ignored.
      if ("com.android.music.musicservicecommand".equals(action)) {
        // A missing extra gives -1, which falls through to the log branch.
        int command = intent.getIntExtra("NOTIFICATION_COMMAND", -1);
        if (command == 4) {
          HufHost.callJSFunction(widget.host, "huf.MusicPlayerController.stop", null);
          MediaNotifier.reset(widget.host);
        } else if (command == 3) {
          HufHost.callJSFunction(widget.host, "huf.MusicPlayerController.onNextButtonClick", null);
        } else if (command == 1) {
          HufHost.callJSFunction(widget.host, "huf.MusicPlayerController.onPreviousButtonClick", null);
        } else if (command == 2) {
          HufHost.callJSFunction(widget.host, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
          // The notification is refreshed from the play state the widget last recorded through
          // setPlayState, not from any result of the script call.
          MediaNotifier.updateNotification(widget.host, widget.playState.equals("Playing"));
        } else {
          Log.i(TAG, "Command = " + command + " not for music notification");
        }
      }
    }
  }
}

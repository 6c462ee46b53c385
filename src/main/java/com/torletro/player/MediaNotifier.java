/*
 * Keeps one shared static media notification, and from Ice Cream Sandwich on a lock-screen remote
 * control client, in step with the current track and play state. Callers set the text with
 * setMetadata and the artwork with setArtworkPath, then call updateNotification. That call pushes
 * metadata to the remote client, rebuilds the cached Notification through createNotification, and
 * reposts it under id 1357. Levels up to 4.0.4 get the classic text layout; newer levels get
 * custom layouts whose buttons broadcast numbered commands. All cached state lives in static
 * fields until reset clears it.
 */
package com.torletro.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.torletro.huf4android.App;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.ads.BitmapUtil;

public class MediaNotifier {
    @SuppressWarnings("unused")
    private static final String logTag = MediaNotifier.class.getSimpleName();

    /**
     * The one Notification object is created lazily and then changed in place on every rebuild, so
     * every post hands out the same instance.
     */
    @SuppressWarnings("deprecation")
    private static Notification notification = null;
    /**
     * Slot 0 holds the content intent and slots 1 to 4 hold the button commands (1 previous, 2
     * play, 3 next, 4 close); a command of 5 or more fails with an index error.
     */
    private static PendingIntent pendingIntents[] = new PendingIntent[5];
    private static RemoteViews smallView = null;
    private static RemoteViews largeView = null;

    private static String title = "Title";
    private static String artist = "Artist";
    private static String album = "Album";
    private static String artworkPath = null;
    private static Bitmap artwork = null;
    private static Bitmap lockScreenArtwork = null;

    /**
     * Holds the last play state passed to updateNotification, which picks the status icon and the
     * play or pause button image.
     */
    private static boolean playing = false;
    public static boolean active = false;

    /** Only work with API level >= 14 */
    private static RemoteControlClient remoteClient = null;

    /**
     * Builds or refreshes the shared notification and returns it without posting it.
     */
    public static Notification getNotification(Activity activity) {
        return createNotification(activity);
    }

    /**
     * Only stores the values; nothing is shown until updateNotification or getNotification
     * rebuilds the notification.
     */
    public static void setMetadata(String title, String artist, String album) {
        MediaNotifier.title = title;
        MediaNotifier.artist = artist;
        MediaNotifier.album = album;
    }

    public static void setArtworkPath(String artworkPath) {
        // Decoding is skipped when the path is unchanged and artwork already exists; a null
        // artwork forces a reload even for the same path. A null or empty path, or a file that
        // fails to decode, falls back to the bundled default image.
        if (!TextUtils.equals(MediaNotifier.artworkPath, artworkPath) || artwork == null) {
            MediaNotifier.artworkPath = artworkPath;
            Bitmap bitmap;
            if (TextUtils.isEmpty(artworkPath)) {
                bitmap = BitmapFactory.decodeResource(App.getAppResources(), R.drawable.playback_default);
            } else {
                bitmap = BitmapUtil.decodeSampledBitmapFromUri(MediaNotifier.artworkPath, 128, 128, 1);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(App.getAppResources(), R.drawable.playback_default);
                }
            }
            // Two separate 128-pixel squares are made, one for the notification and one for the
            // lock screen. The decoded source is recycled after both exist, so it must not be used
            // afterwards.
            artwork = BitmapUtil.createSquareBitmap(bitmap, 128);
            lockScreenArtwork = BitmapUtil.createSquareBitmap(bitmap, 128);
            bitmap.recycle();
        }
    }

    /**
     * The play flag is stored first because both the rebuild and the playback state below read it.
     */
    public static void updateNotification(Activity activity, boolean playing) {
        MediaNotifier.playing = playing;

        // Lock-screen metadata is pushed only when a remote client is registered and its artwork
        // is still usable; editMetadata(true) clears earlier values before the new ones are
        // applied.
        if (lockScreenArtwork != null && !lockScreenArtwork.isRecycled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && MediaNotifier.remoteClient != null) {
            RemoteControlClient.MetadataEditor edit = remoteClient.editMetadata(true);

            edit.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, MediaNotifier.title);
            edit.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaNotifier.album);
            edit.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaNotifier.artist);
            edit.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, lockScreenArtwork);
            edit.apply();
        }

        // On 4.0.4 and below the notification is reposted every time. On newer levels it is
        // reposted only once a custom view exists, which happens after createNotification has run,
        // for example through getNotification. Valid artwork is needed in both cases.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || largeView != null || smallView != null)
                && artwork != null && !artwork.isRecycled()) {
            // Force refresh.
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1357, createNotification(activity));
        }

        // This runs even when artwork is missing, so the lock-screen play state can change without
        // new metadata.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && MediaNotifier.remoteClient != null) {
            remoteClient.setPlaybackState(MediaNotifier.playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    /**
     * The layout is inflated once and reused; each call rebinds the four button intents, the
     * artwork, three text lines and the play or pause image.
     */
    private static synchronized void updateLargeView() {
        if (largeView == null) {
            largeView = new RemoteViews(App.getContext().getPackageName(), R.layout.view_notificationbar_large);
        }
        largeView.setOnClickPendingIntent(R.id.notificationLargePrev, getCommandIntent(1));
        largeView.setOnClickPendingIntent(R.id.notificationLargeNext, getCommandIntent(3));
        largeView.setOnClickPendingIntent(R.id.notificationLargePlay, getCommandIntent(2));
        largeView.setOnClickPendingIntent(R.id.notificationLargeClose, getCommandIntent(4));
        largeView.setImageViewBitmap(R.id.notificationLargeAlbumArt, artwork);
        largeView.setTextViewText(R.id.notificationLargeTitle, title);
        largeView.setTextViewText(R.id.notificationLargeArtist, artist);
        largeView.setTextViewText(R.id.notificationLargeAlbum, album);
        largeView.setImageViewResource(R.id.notificationLargePlay, playing ? R.drawable.state_notification_pause : R.drawable.state_notification_play);
    }

    /**
     * Works like the large view but shows only two text lines and no album.
     */
    private static synchronized void updateSmallView() {
        if (smallView == null) {
            smallView = new RemoteViews(App.getContext().getPackageName(), R.layout.view_notificationbar_small);
        }

        smallView.setOnClickPendingIntent(R.id.notificationPrev, getCommandIntent(1));
        smallView.setOnClickPendingIntent(R.id.notificationNext, getCommandIntent(3));
        smallView.setOnClickPendingIntent(R.id.notificationPlay, getCommandIntent(2));
        smallView.setOnClickPendingIntent(R.id.notificationClose, getCommandIntent(4));

        smallView.setImageViewBitmap(R.id.notificationAlbumArt, artwork);
        smallView.setTextViewText(R.id.notificationTitle, title);
        smallView.setTextViewText(R.id.notificationArtist, artist);
        smallView.setImageViewResource(R.id.notificationPlay, playing ? R.drawable.state_notification_pause : R.drawable.state_notification_play);
    }

    /**
     * Each command gets its own broadcast with the command as both request code and extra. The
     * broadcast is cached until reset. Distinct request codes keep the system from merging intents
     * that differ only in their extras.
     */
    public static PendingIntent getCommandIntent(int command) {
        if (pendingIntents[command] == null) {
            pendingIntents[command] = PendingIntent.getBroadcast(App.getContext(), command,
                    new Intent("com.android.music.musicservicecommand")
                            .putExtra("NOTIFICATION_COMMAND",
                                    command),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntents[command];
    }

    /**
     * Relaunches the activity's own intent with single-top and a flag extra, changing that intent
     * object in place. Once the result is cached, later calls ignore their activity until reset.
     */
    private static PendingIntent getContentIntent(Activity activity) {
        if (pendingIntents[0] == null) {
            pendingIntents[0] = PendingIntent.getActivity(activity, 1357,
                    activity.getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("NOTIFICATION_TO_MUSICPLAYER", true),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntents[0];
    }

    /**
     * Reuses the cached Notification and refills it for the running level: the classic fields up
     * to 4.0.4, otherwise a builder-made instance filled with custom views.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static synchronized Notification createNotification(Activity activity) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (MediaNotifier.notification == null) {
                MediaNotifier.notification = new Notification();
            }
            fillLegacyNotification(activity);
        } else {
            if (MediaNotifier.notification == null) {
                MediaNotifier.notification = new Notification.Builder(activity).getNotification();
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                fillSmallViewNotification(activity);
            } else {
                fillLargeViewNotification(activity);
            }
        }
        return MediaNotifier.notification;
    }

    /**
     * Sets the status icon for the play state, the ticker and the ongoing flag, then the standard
     * title and artist layout with the content intent.
     */
    @SuppressWarnings("deprecation")
    /* Build for 4.0.4 and below. */
    private static synchronized void fillLegacyNotification(Activity activity) {
        MediaNotifier.notification.icon = MediaNotifier.playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p;

        MediaNotifier.notification.tickerText = MediaNotifier.title;
        // Assigning the flags replaces any earlier ones and leaves only ongoing, so the user
        // cannot swipe the notification away.
        MediaNotifier.notification.flags = Notification.FLAG_ONGOING_EVENT;
        MediaNotifier.notification.setLatestEventInfo(activity, MediaNotifier.title, MediaNotifier.artist, getContentIntent(activity));
    }

    /**
     * Fills only the custom small layout; no expanded view is set.
     */
    private static synchronized void fillSmallViewNotification(Activity activity) {
        updateSmallView();

        MediaNotifier.notification.flags = Notification.FLAG_ONGOING_EVENT;
        MediaNotifier.notification.icon = MediaNotifier.playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p;
        MediaNotifier.notification.tickerText = MediaNotifier.title;
        MediaNotifier.notification.contentView = smallView;
        MediaNotifier.notification.contentIntent = getContentIntent(activity);
    }

    /* Build for 4.1+ */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static synchronized void fillLargeViewNotification(Activity activity) {
        updateSmallView();
        updateLargeView();

        MediaNotifier.notification.flags = Notification.FLAG_ONGOING_EVENT;
        MediaNotifier.notification.icon = MediaNotifier.playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p;
        MediaNotifier.notification.tickerText = MediaNotifier.title;
        MediaNotifier.notification.contentView = smallView;
        MediaNotifier.notification.bigContentView = largeView;
        MediaNotifier.notification.contentIntent = getContentIntent(activity);
    }

    /**
     * Cancels the posted notification when an activity is given, then drops every cached object so
     * the next build starts fresh; a null activity still clears the state.
     */
    public static void reset(Activity activity) {
        if (activity != null) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1357);
        }

        MediaNotifier.notification = null;
        MediaNotifier.pendingIntents = new PendingIntent[5];
        MediaNotifier.smallView = null;
        MediaNotifier.largeView = null;

        MediaNotifier.title = "Title";
        MediaNotifier.artist = "Artist";
        MediaNotifier.album = "Album";
        MediaNotifier.artworkPath = null;
        MediaNotifier.artwork = null;
        MediaNotifier.lockScreenArtwork = null;

        MediaNotifier.playing = false;
        MediaNotifier.active = false;

        // The client is unregistered before it is dropped, so registerMediaButton can create a new
        // one later.
        if (MediaNotifier.remoteClient != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                final AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.unregisterRemoteControlClient(MediaNotifier.remoteClient);
            }
            MediaNotifier.remoteClient = null;
        }
    }

    /**
     * Registers at most one remote control client. Media button presses are broadcast to the given
     * component, and previous, play-pause and next are offered as transport controls. Below 4.0
     * nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void registerMediaButton(ComponentName name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        if (MediaNotifier.remoteClient != null) {
            return; // Already registered.
        }

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(name);

        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, mediaButtonIntent, 0);
        MediaNotifier.remoteClient = new RemoteControlClient(mediaPendingIntent);
        MediaNotifier.remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        final AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerRemoteControlClient(MediaNotifier.remoteClient);
    }
}

/*
 * Shows music playback state that JavaScript pushes in through @JavascriptInterface setters, and
 * sends seek, back and ringer-change events back to the huf.MusicPlayerController script through
 * HufHost.callJSFunction. setPlayitemInfo stores track metadata, then a UI-thread step starts a
 * worker thread that decodes the album art and posts it back to the UI thread for display. That UI
 * step also builds a 64 px thumbnail for the music widget. currentIndex is shared by the bridge,
 * UI and worker threads, and each stage compares it with the index it was started for so that
 * stale loads are dropped. activate sets up the cache, receivers and listeners, deactivate tears
 * most of them down, and release unregisters the music receiver.
 */
package com.torletro.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.NetworkHelper;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.player.MediaNotifier;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadType;
import com.torletro.widget.MusicControlListener;
import com.torletro.widget.MusicNotificationReceiver;
import com.torletro.widget.MusicPlayerWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class MusicPlayerPage extends BasePage {
    static final String TAG = MusicPlayerPage.class.getSimpleName();

    /**
     * Created in activate and emptied then nulled in deactivate; getBitmapFromMemCache and
     * addBitmapToMemoryCache dereference it directly, so they may only be called while the page is
     * active.
     */
    BitmapLruCache cache = null;
    /**
     * Album art URIs indexed by playlist position, filled from JavaScript; its size also bounds
     * next and previous navigation.
     */
    ArrayList albumArtUris = new ArrayList();
    /**
     * Track length in the units JavaScript sends; the seek listener scales the 0–100 bar position
     * by it.
     */
    int duration;
    /**
     * Visibilities set by showHideAlbum, keyed by view id, so postConfigChanged can apply them
     * again to the views it finds.
     */
    SparseIntArray viewVisibilities = new SparseIntArray();

    /**
     * Atomic because the bridge, UI and worker threads all read or write it.
     */
    AtomicInteger currentIndex = new AtomicInteger(0);

    String title = "";
    private String album = "";
    private String artist = "";
    String currentPosition = "";
    String durationText = "";
    String albumArtUri = "";
    /**
     * The 64 px square thumbnail that is handed to the music widget.
     */
    Bitmap albumArtThumb = null;
    /**
     * The 300 px square bitmap shown in the page's album art ImageView.
     */
    Bitmap albumArt = null;
    /**
     * Set once a load has reached the UI thread and cleared in deactivate, so activate restores
     * the image only after a completed load.
     */
    boolean albumArtLoaded = false;
    private boolean shuffleEnabled;
    private boolean repeatEnabled;

    private BroadcastReceiver volumeReceiver = null;
    private BroadcastReceiver musicReceiver = null;
    /**
     * Track count from JavaScript; activate disables next and previous when it is exactly 1.
     */
    private int musicCount = 0;
    /**
     * True while the user drags the seek bar, so incoming progress and position updates don't
     * fight the drag.
     */
    boolean seeking = false;

    public MusicPlayerPage(HufHost hufHost) {
        super(hufHost, PageType.MusicPlayer);
    }

    @Override
    public int getBGDrawable() {
        return R.drawable.bg;
    }

    @Override
    public void preConfigChanged() {
        super.preConfigChanged();
        if (getRootView().getVisibility() == View.GONE) {
            return;
        }

    }

    @Override
    public void activate() {
        // Created here because deactivate sets the cache to null.
        if (cache == null) {
            cache = new BitmapLruCache();
        }

        MusicPlayerWidget widget = MusicPlayerWidget.getInstance(mHufHost);
        if (widget != null) {
            widget.attachView(getRootView());
            // The widget's previous and next buttons only move the local index; nothing is sent to
            // JavaScript from here.
            widget.setListener(new MusicControlListener() {
                @Override
                public final void onPrevious() {
                    switchToPreviousItem();
                }

                @Override
                public final void onNext() {
                    switchToNextItem();
                }
            });

            // Registered at most once per page and unregistered only in release, so it survives
            // deactivate and activate cycles.
            if (musicReceiver == null) {
                musicReceiver = new MusicNotificationReceiver(Objects.requireNonNull(widget));
                App.getContext().registerReceiver(musicReceiver, new IntentFilter("com.android.music.musicservicecommand"));
            }
        }

        // register the listeners
        View root = getRootView();
        if (root != null) {
            root.findViewById(R.id.TopBackButton).setOnClickListener(this.backClickListener);
            // Enabled for any count other than 1, including 0 before JavaScript reports one.
            root.findViewById(R.id.btnMusicNext).setEnabled(this.musicCount != 1);
            root.findViewById(R.id.btnMusicPrevious).setEnabled(this.musicCount != 1);
            SeekBar bar = (SeekBar) root.findViewById(R.id.seekBar);
            bar.setMax(100);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    if (fromUser) {
                        // Only user drags are forwarded, so setProgress calls from
                        // setPlayingProgress don't echo back. Example: value 25, max 100, duration
                        // 240000 gives 0.25 × 240000 = 60000, sent as a string.
                        String[] progress = {Integer.toString((int) ((float) value / (float) seekBar.getMax() * (float) duration))};
                        HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onSeekBarChange", progress);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;
                }
            });
            // deactivate nulls this field and unregisters the receiver, so each activate registers
            // a fresh one.
            if (mHufHost != null && volumeReceiver == null) {
                volumeReceiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.updateMusicPlayerVolume", null);
                    }
                };
                mHufHost.regRingerModeChangedReceiver(volumeReceiver);
            }

        }

        ImageView iv = (ImageView) getRootView().findViewById(R.id.albumArtImage);
        // A null albumArt after a completed load means the decode produced nothing, so the default
        // playback image is shown.
        if (iv != null && this.albumArtLoaded) {
            if (this.albumArt != null) {
                iv.setImageBitmap(this.albumArt);
            } else {
                iv.setImageResource(R.drawable.playback_default);
            }
        }
    }

    @Override
    public void postConfigChanged() {
        super.postConfigChanged();

        // handle music widget
        updateAlbumArt(this.albumArtThumb);
        if (getRootView().getVisibility() != View.GONE) {
            updateTitleAndArtist();
            updateCurrentPositionText();
            updateDurationText();
            for (int i = 0; i < viewVisibilities.size(); i++) {
                int id = viewVisibilities.keyAt(i);
                View view = getRootView().findViewById(id);
                int v = viewVisibilities.get(id);
                view.setVisibility(v);
            }
        }
    }

    @Override
    public void deactivate() {
        Log.v(TAG, "deactivate");
        super.deactivate();

        // Cleared first so that a later activate won't try to show the bitmaps recycled below.
        this.albumArtLoaded = false;
        ImageView iv = (ImageView) getRootView().findViewById(R.id.albumArtImage);
        if (iv != null) {
            // Detaching the bitmap from the ImageView before it is recycled stops the view from
            // drawing a recycled bitmap.
            iv.setImageBitmap(null);
        }
        if (this.cache != null) {
            BitmapLruCache lruCache = cache;
            // removeEntry never changes the map, so iterating its values here is allowed; the map
            // is thrown away with the cache.
            Iterator iter = lruCache.map.values().iterator();
            while (iter.hasNext()) {
                CacheEntry entry = (CacheEntry) iter.next();
                lruCache.removeEntry(entry);
            }
            cache = null;
        }
        if (this.albumArt != null) {
            this.albumArt.recycle();
            this.albumArt = null;
        }

        // Nulled so that the next activate registers a new receiver.
        this.volumeReceiver = null;
        this.mHufHost.unregRingerModeChangedReceiver();
    }

    @Override
    public void release() {
        Log.v(TAG, "release");
        if (this.musicReceiver != null) {
            App.getContext().unregisterReceiver(this.musicReceiver);
            this.musicReceiver = null;
        }

        MediaNotifier.reset(mHufHost);
        super.release();
    }

    @JavascriptInterface
    public void updateMusicCount(int count) {
        musicCount = count;
    }

    /**
     * Stores the bitmap only when the key is absent or holds a null bitmap, so an existing bitmap
     * is never replaced through this path.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            cache.put(key, bitmap);
        }

    }

    /**
     * A lookup does not move the entry in the list.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        BitmapLruCache lruCache = cache;
        CacheEntry entry = (CacheEntry) lruCache.map.get(key);
        if (entry == null) {
            return null;
        } else {
            return entry.bitmap;
        }
    }

    protected final void updateCurrentPositionText() {
        View root = this.getRootView();
        if (root == null) {
            Log.w(TAG, "updateCurrentPositionText() cannot find View:root");
        } else {
            TextView tv = (TextView) root.findViewById(R.id.textViewCurrent);
            if (tv == null) {
                Log.w(TAG, "updateCurrentPositionText() cannot find TextView:textView");
            } else {
                // Prepending "" turns a null value into the text "null" instead of passing null to
                // setText.
                tv.setText("" + this.currentPosition);
            }
        }
    }

    protected final void updateDurationText() {
        View root = this.getRootView();
        if (root == null) {
            Log.w(TAG, "updateDurationText() cannot find View:root");
        } else {
            TextView tv = (TextView) root.findViewById(R.id.textViewDuration);
            if (tv == null) {
                Log.w(TAG, "updateDurationText() cannot find TextView:textView");
            } else {
                tv.setText("" + this.durationText);
            }
        }
    }

    private void setCurrentIndexValue(int value) {
        this.currentIndex.set(value);
    }

    @JavascriptInterface
    public void clearAlbumArtList() {
        this.albumArtUris.clear();
    }

    @JavascriptInterface
    public void setAlbumArtURI(String uri) {
        Log.i(TAG, "setAlbumArtURI " + uri);
        this.albumArtUris.add(uri);
    }

    @JavascriptInterface
    public void setAlbumArtURIByIndex(String index, String uri) {
        Log.i(TAG, "setAlbumArtURIByIndex " + index + " " + uri);
        // Parses the index and replaces an existing slot only; a non-numeric index or one outside
        // the list's current size throws.
        this.albumArtUris.set(Integer.parseInt(index), uri);
    }

    @JavascriptInterface
    public void setPlayitemInfo(String itemIndex, String title, String album, String artist, String albumArtUri,
                                String extra) {

        // Holds the index this call was made for, so the later steps can check whether it is still
        // current.
        final AtomicInteger musicItemIndex = new AtomicInteger(-1);
        // A non-numeric index ends the call before any metadata is stored; a valid one updates
        // currentIndex first.
        try {
            int idx = Integer.parseInt(itemIndex);
            setCurrentIndexValue(idx);
            musicItemIndex.set(idx);
        } catch (Exception e) {
            return;
        }

        // Empty or null values become "" so the TextViews and MediaNotifier never receive null.
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        this.title = title;
        if (TextUtils.isEmpty(album)) {
            album = "";
        }
        this.album = album;
        if (TextUtils.isEmpty(artist)) {
            artist = "";
        }
        this.artist = artist;
        if (TextUtils.isEmpty(albumArtUri)) {
            albumArtUri = "";
        }
        this.albumArtUri = albumArtUri;
        Log.v(TAG, "Update B: " + musicItemIndex + ", " + this.title);
        // The notifier gets the metadata right away on the calling thread, before any staleness
        // check.
        MediaNotifier.setMetadata(this.title, this.artist, this.album);
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public final void run() {
                // Drops the UI update if the index moved in the meantime: with items 3 then 4 sent
                // quickly, the runnable for 3 sees 4 and does nothing.
                if (musicItemIndex.get() != currentIndex.get()) {
                    Log.v(TAG, "Current index is not the musicItemIndex we desired, abort it");
                } else {
                    Log.v(TAG, "Update A: " + musicItemIndex.get() + ", " + MusicPlayerPage.this.title);
                    updateTitleAndArtist();
                    final int index = musicItemIndex.get();
                    Log.i(TAG, "updateAlbumArt: " + index + ":" + MusicPlayerPage.this.currentIndex);
                    // With no URIs, no decode starts and the current album art stays as it is.
                    if (MusicPlayerPage.this.albumArtUris.size() > 0) {
                        (new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                Bitmap bitmapAlbumArt = null;
                                // Only indexes from 0 to size − 2 take this branch; with 5 URIs,
                                // indexes 0–3 come here, while 4 or any out-of-range index goes to
                                // the clamping branch.
                                if (index < MusicPlayerPage.this.albumArtUris.size() - 1 && index >= 0) {
                                    String albUri = (String) MusicPlayerPage.this.albumArtUris.get(index);
                                    if (!TextUtils.isEmpty(albUri)) {
                                        // An http URI is swapped for its locally cached thumbnail
                                        // file when one exists; otherwise the URI is passed as is.
                                        if (albUri.startsWith("http")) {
                                            File file = NetworkHelper.getCacheFile(MusicPlayerPage.this.mHufHost, albUri, DownloadType.THUMBNAIL);
                                            if (file != null && file.exists()) {
                                                albUri = file.getPath();
                                            }
                                        }

                                        // The decode is sampled toward 300×300 using the sample
                                        // size from resources, then made square at 300 px, and the
                                        // intermediate bitmap is recycled. A failed decode uses
                                        // the default music drawable, and an empty URI leaves the
                                        // result null.
                                        Bitmap bm = BitmapUtil.decodeSampledBitmapFromUri(albUri, 300, 300, MusicPlayerPage.this.mHufHost.getResources().getInteger(R.integer.BitmapSampleSize));
                                        if (bm != null) {
                                            bitmapAlbumArt = BitmapUtil.createSquareBitmap(bm, 300);
                                            bm.recycle();
                                        } else {
                                            bitmapAlbumArt = BitmapFactory.decodeResource(MusicPlayerPage.this.mHufHost.getResources(), R.drawable.play_to_def_music);
                                        }
                                    }
                                } else {
                                    // Clamps to the list bounds: with 5 URIs, currentIndex 7
                                    // becomes min(7, 4) = 4, and −1 becomes 0.
                                    int maxCurrentIndex = Math.max(0, Math.min(MusicPlayerPage.this.currentIndex.get(), MusicPlayerPage.this.albumArtUris.size() - 1));
                                    Log.w(TAG, "Why do we go to here? " + String.valueOf(MusicPlayerPage.this.currentIndex) + "/" + MusicPlayerPage.this.albumArtUris.size() + " -> " + maxCurrentIndex);
                                    String albUri = (String) MusicPlayerPage.this.albumArtUris.get(maxCurrentIndex);
                                    if (!TextUtils.isEmpty(albUri)) {
                                        if (albUri.startsWith("http")) {
                                            File file = NetworkHelper.getCacheFile(MusicPlayerPage.this.mHufHost, albUri, DownloadType.THUMBNAIL);
                                            if (file != null && file.exists()) {
                                                albUri = file.getPath();
                                            }
                                        }

                                        Bitmap bm = BitmapUtil.decodeSampledBitmapFromUri(albUri, 300, 300, MusicPlayerPage.this.mHufHost.getResources().getInteger(R.integer.BitmapSampleSize));
                                        if (bm != null) {
                                            bitmapAlbumArt = BitmapUtil.createSquareBitmap(bm, 300);
                                            bm.recycle();
                                        } else {
                                            bitmapAlbumArt = BitmapFactory.decodeResource(MusicPlayerPage.this.mHufHost.getResources(), R.drawable.play_to_def_music);
                                        }
                                    }

                                    // Writes the clamped index back, so the check below passes for
                                    // index 4 of 5 URIs but aborts for an out-of-range index such
                                    // as 7, whose currentIndex is now 4.
                                    MusicPlayerPage.this.currentIndex.getAndSet(maxCurrentIndex);
                                }

                                final Bitmap bitmap = bitmapAlbumArt;
                                // A second staleness check, needed because the index may change
                                // during the decode.
                                if (index != MusicPlayerPage.this.currentIndex.get()) {
                                    Log.w(TAG, "Abort. " + index + " != " + String.valueOf(MusicPlayerPage.this.currentIndex));
                                } else {
                                    HufHost.runOnUiThread(MusicPlayerPage.this.mHufHost, new Runnable() {
                                        @Override
                                        public final void run() {

                                            ImageView iv = (ImageView) getRootView().findViewById(R.id.albumArtImage);
                                            if (iv != null) {
                                                Log.d(TAG, "updateAlbumArt:  iv.setImageBitmap");
                                                if (bitmap != null) {
                                                    iv.setImageBitmap(bitmap);
                                                } else {
                                                    iv.setImageResource(R.drawable.playback_default);
                                                }
                                            }

                                            // The old bitmap is recycled only after the ImageView
                                            // has switched to the new one.
                                            if (MusicPlayerPage.this.albumArt != null) {
                                                MusicPlayerPage.this.albumArt.recycle();
                                            }

                                            MusicPlayerPage.this.albumArt = bitmap;
                                            MusicPlayerPage.this.albumArtLoaded = true;
                                            // The thumbnail is rebuilt from the metadata URI
                                            // albumArtUri, not from the albumArtUris list.
                                            if (MusicPlayerPage.this.albumArtThumb != null) {
                                                MusicPlayerPage.this.albumArtThumb.recycle();
                                                MusicPlayerPage.this.albumArtThumb = null;
                                            }

                                            // An empty URI or the literal "Unknown albumArtURI"
                                            // means no artwork, and the notifier gets a null path.
                                            if (!TextUtils.isEmpty(MusicPlayerPage.this.albumArtUri) && !MusicPlayerPage.this.albumArtUri.equals("Unknown albumArtURI")) {
                                                String url = MusicPlayerPage.this.albumArtUri;
                                                if (url.startsWith("http")) {
                                                    File file = NetworkHelper.getCacheFile(MusicPlayerPage.this.mHufHost, url, DownloadType.THUMBNAIL);
                                                    if (file != null && file.exists()) {
                                                        url = file.getPath();
                                                        // Stores the local path so later uses of albumArtUri
                                                        // skip the cache lookup.
                                                        MusicPlayerPage.this.albumArtUri = url;
                                                    }
                                                }

                                                // This 64 px decode runs on the UI thread; the
                                                // notifier's artwork path is set only when the
                                                // decode succeeds.
                                                Bitmap bitmapSmall = BitmapUtil.decodeSampledBitmapFromUri(url, 64, 64, MusicPlayerPage.this.mHufHost.getResources().getInteger(R.integer.BitmapSampleSize));
                                                if (bitmapSmall != null) {
                                                    MusicPlayerPage.this.albumArtThumb = BitmapUtil.createSquareBitmap(bitmapSmall, 64);
                                                    MediaNotifier.setArtworkPath(url);
                                                    bitmapSmall.recycle();
                                                }
                                            } else {
                                                MediaNotifier.setArtworkPath((String) null);
                                            }
                                            // A null thumbnail here clears the widget's album art.
                                            MusicPlayerPage.this.updateAlbumArt(MusicPlayerPage.this.albumArtThumb);
                                        }
                                    });
                                }
                            }
                        })).start();
                    }
                }
            }
        });

    }

    /**
     * Expects the root view and all three TextViews to exist; none of them is checked for null.
     */
    final void updateTitleAndArtist() {
        View root = this.getRootView();
        TextView tvTitle = (TextView) root.findViewById(R.id.textViewTitle);
        TextView tvAlbum = (TextView) root.findViewById(R.id.textViewAlbum);
        TextView tvArrist = (TextView) root.findViewById(R.id.textViewArtist);
        tvTitle.setText(this.title);
        tvAlbum.setText(this.album);
        tvArrist.setText(this.artist);
    }

    protected final void updateAlbumArt(Bitmap bitmap) {
        MusicPlayerWidget widget = MusicPlayerWidget.getInstance(this.mHufHost);
        if (widget != null) {
            if (bitmap != null) {
                widget.setAlbumArt(new BitmapDrawable(this.mHufHost.getResources(), bitmap));
            } else {
                widget.setAlbumArt((Drawable) null);
            }
        }

    }

    @JavascriptInterface
    public void setPlaybackStatus(final String status) {
        // Runs on the JavaScript bridge thread and calls the widget directly, without posting to
        // the UI thread.
        MusicPlayerWidget widget = MusicPlayerWidget.getInstance(this.mHufHost);
        if (widget != null) {
            widget.setPlayState(status);
        }

    }

    @JavascriptInterface
    public void setPlayingProgress(final String progress) {
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public final void run() {
                if (!seeking) {
                    View root = getRootView();
                    // The progress is a fraction of the bar: "0.42" with max 100 gives 42. It is
                    // parsed before the root check, so bad text throws even when there is no root.
                    float value = Float.valueOf(progress);
                    if (root == null) {
                        Log.w(TAG, "setPlayingProgress() cannot find View:root");
                    } else {
                        SeekBar bar = (SeekBar) root.findViewById(R.id.seekBar);
                        if (bar == null) {
                            Log.w(TAG, "setPlayingProgress() cannot find SeekBar:seekbar");
                        } else {
                            bar.setProgress((int) (value * (float) bar.getMax()));
                        }
                    }
                }

            }
        });
    }

    @JavascriptInterface
    public void setCurrentPositionText(final String position) {
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public final void run() {
                // While seeking, the position is neither stored nor shown.
                if (!seeking) {
                    currentPosition = position;
                    updateCurrentPositionText();
                }

            }
        });
    }

    @JavascriptInterface
    public void setDuration(String duration) {
        // Throws on text that is not an integer.
        this.duration = Integer.parseInt(duration);
    }

    @JavascriptInterface
    public void setDurationText(final String text) {
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public final void run() {
                durationText = text;
                updateDurationText();
            }
        });

    }

    @JavascriptInterface
    public void setRepeatState(String state) {
        // Only "true", in any case, turns repeat on; any other text turns it off.
        this.repeatEnabled = Boolean.parseBoolean(state);
        MusicPlayerWidget widget = MusicPlayerWidget.getInstance(this.mHufHost);
        if (widget != null) {
            widget.setRepeat(this.repeatEnabled);
        }

    }

    @JavascriptInterface
    public void setCurrentIndex(String index) {
        try {
            setCurrentIndexValue(Integer.parseInt(index));
        } catch (Exception e) {
            // A bad index is logged and currentIndex stays unchanged.
            Log.e(TAG, "setCurrentIndex", e);
        }
    }

    @JavascriptInterface
    public void setShuffleState(String state) {
        this.shuffleEnabled = Boolean.parseBoolean(state);
        MusicPlayerWidget widget = MusicPlayerWidget.getInstance(this.mHufHost);
        if (widget != null) {
            widget.setShuffle(this.shuffleEnabled);
        }

    }

    @JavascriptInterface
    public void setVolume(String volume) {
        MusicPlayerWidget widget = MusicPlayerWidget.getInstance(this.mHufHost);
        if (widget != null) {
            // Throws on non-numeric text.
            widget.setVolume(Integer.valueOf(Integer.parseInt(volume)));
        }

    }

    public void switchToPreviousItem() {
        // At index 0, wraps to the last URI only when repeat is on: with 5 URIs it goes to 4.
        // Otherwise it stays at 0; an empty list with repeat gives −1.
        if (this.currentIndex.get() > 0) {
            this.currentIndex.decrementAndGet();
        } else if (this.repeatEnabled == true) {
            this.setCurrentIndexValue(this.albumArtUris.size() - 1);
        }

        Log.v(TAG, "Prev: " + this.currentIndex.get());
    }

    public void switchToNextItem() {
        // At the last URI, wraps to 0 only when repeat is on; otherwise the index stays where it
        // is.
        if (this.currentIndex.get() < this.albumArtUris.size() - 1) {
            this.currentIndex.incrementAndGet();
        } else if (this.repeatEnabled == true) {
            this.setCurrentIndexValue(0);
        }

        Log.v(TAG, "Next: " + this.currentIndex.get());
    }

    @JavascriptInterface
    public void showHideAlbum(final boolean visible) {
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public final void run() {
                TextView tv = (TextView) getRootView().findViewById(R.id.textViewAlbum);
                // INVISIBLE keeps the view's layout space; the value is saved so postConfigChanged
                // can apply it again.
                int v = visible ? View.VISIBLE : View.INVISIBLE;
                tv.setVisibility(v);
                MusicPlayerPage.this.viewVisibilities.put(R.id.textViewAlbum, v);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHufHost != null) {
            // Asks the script to push the current volume again when the page resumes.
            HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController" + ".updateMusicPlayerVolume", null);
        }
    }

    @Override
    public void onMediaKeyPrevious() {
        // The local index moves before the base class handles the key.
        switchToPreviousItem();
        super.onMediaKeyPrevious();
    }

    @Override
    public void onMediaKeyNext() {
        switchToNextItem();
        super.onMediaKeyNext();
    }

    /**
     * The back button leaves navigation to the JavaScript controller.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            HufHost.callJSFunction(MusicPlayerPage.this.mHufHost, "huf.MusicPlayerController" + ".onBackButtonClick", null);
        }
    };
}

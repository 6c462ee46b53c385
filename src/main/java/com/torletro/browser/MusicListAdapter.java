/*
 * Groups incoming tracks into albums keyed by album plus artist and gives a ListView one row per
 * album. Each row shows the album's artwork, title, artist and a genre/year line, plus a stacked
 * detail view for each track. addTrack grows albumKeys, albumNames and albumGroups together, so
 * one index names the same album in each and matches its adapter position, while itemsById maps
 * each global track index to its item. getView binds a row from the album's first track, takes
 * artwork from the shared ImageCache or queues it on a ThumbDecodeThread, then addRowDetails fills
 * the track views from a reusable pool. Clicks carry the track index back to the RowClickListener
 * through the text of a view in each detail row. init must run before rows can appear, resetData
 * empties all state and starts a fresh decode thread, and uninit tears the list down.
 */
package com.torletro.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.ads.MediaUriUtil;
import com.torletro.cache.ImageCache;
import com.torletro.media.MediaSource;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.ViewLayoutManager;
import com.torletro.mediagrid.MediaItem;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An implementation of ArrayAdapter for displaying song details.
 *
 */
class MusicListAdapter extends ArrayAdapter {
    private static final String TAG = MusicListAdapter.class.getSimpleName();
    final HufHost host;
    final ListView listView;
    /**
     * Shared artwork cache, looked up by a track's thumbPath; resetData and uninit release it.
     */
    ImageCache artworkCache = null;
    RowClickListener rowClickListener = null;
    private DataRequestHandler listDataListener = null;
    /**
     * When true, getView keeps the thumbnail of a row already bound to the same position and
     * refreshes only text and details. Scrolling or lifting a finger sets it back to false, while
     * setChecked, setPlaying(index, false) and toggleCheckbox without a pending reset set it to
     * true.
     */
    boolean needsRedraw = false;
    private boolean checkMode = false;
    /**
     * Next global track index. Each added track takes it and it rises by one across all albums, so
     * indices stay unique until resetData sets it back to 0.
     */
    private int nextIndex = 0;
    /**
     * Global track index whose detail view shows the playing marker; -1 marks none.
     */
    private int playingIndex = -1;
    /**
     * Last album position whose detail views were built; when a scroll comes to rest, artwork is
     * preloaded from here.
     */
    int visibleIndex = -1;
    private View footerView = null;
    /**
     * Set by resetData(true) and consumed by the next toggleCheckbox, which then forces a full
     * rebind of rows.
     */
    private boolean hasReset = false;
    private boolean loadAlbumArt = false;

    /**
     * Monitor that setChecked, isChecked, toggleCheckbox and resetData take around checkedIds,
     * separate from the adapter's own monitor used by the synchronized methods.
     */
    private Object lock = new Object();
    /**
     * albumKeys, albumNames and albumGroups grow together in addTrack, so the same index names the
     * same album in each.
     */
    private ArrayList albumKeys = new ArrayList();
    private ArrayList albumNames = new ArrayList();
    /**
     * Each entry lists one album's MusicItem tracks in arrival order; only its first track is
     * handed to the ArrayAdapter.
     */
    ArrayList albumGroups = new ArrayList();
    /**
     * Global track indices currently checked, in the order they were checked, with no duplicates.
     */
    private ArrayList checkedIds = new ArrayList();
    /**
     * Maps a global track index to its MusicItem, so checked indices can be turned back into
     * items.
     */
    private SparseArray itemsById = new SparseArray();
    /**
     * Pool of inflated per-track detail views shared by all rows, holding at most 200 entries.
     */
    private ArrayList detailViewCache = new ArrayList();
    /**
     * Pool slot for the next detail view; the first step turns -1 into 0.
     */
    private int detailCacheIndex = -1;

    /**
     * A new decode thread replaces this one on each resetData, so later enqueues always reach a
     * running thread.
     */
    private ThumbDecodeThread workerThread = new ThumbDecodeThread(this);

    /**
     * The detail view's index text holds the track's global index as a decimal string, set in
     * addRowDetails; parsing it back gives the track to report.
     */
    private OnClickListener rowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (rowClickListener != null) {
                TextView textView = (TextView) v.findViewById(R.id.musicListViewIndex);
                String tag = (String) textView.getText();
                rowClickListener.onRowClick(Integer.parseInt(tag));
            }
        }
    };

    /**
     * The check box sits two levels below the detail view, so the handler climbs two parents to
     * reach the view that holds the index text.
     */
    private OnClickListener checkBoxClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (rowClickListener != null) {
                View parent = (View) v.getParent();
                if (parent != null) {
                    parent = (View) parent.getParent();
                    if (parent != null) {
                        TextView textView = (TextView) parent
                                .findViewById(R.id.musicListViewIndex);
                        String tag = (String) textView.getText();
                        rowClickListener.onRowClick(Integer.parseInt(tag));
                    }
                }
            }
        }
    };

    /**
     * Returns true only when a listener received the long click; otherwise the view's default
     * long-click handling goes on.
     */
    private OnLongClickListener rowLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            if (rowClickListener != null) {
                TextView textView = (TextView) v.findViewById(R.id.musicListViewIndex);
                String tag = (String) textView.getText();
                rowClickListener.onRowLongClick(Integer.parseInt(tag));
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Wires the ListView listeners that drive needsRedraw and artwork preloading, then starts the
     * decode thread. The list is only given this adapter when init runs.
     */
    MusicListAdapter(HufHost hufHost, ListView list) {
        super(hufHost, R.layout.music_listview_row);
        Log.i(TAG, "ListViewAdapter");
        host = hufHost;
        artworkCache = ImageCache.getInstance(host);
        listView = list;
        listView.setScrollingCacheEnabled(false);
        listView.setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (needsRedraw) {
                }
            }
        });

        // Any scroll movement turns redraw mode off, so rows scrolled into view are fully rebound.
        // Once scrolling stops, up to 20 albums from visibleIndex are preloaded.
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                    needsRedraw = false;
                } else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    preloadAlbumArt(visibleIndex);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // Returning false leaves the touch to the list itself; lifting a finger also turns redraw
        // mode off.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP)
                    needsRedraw = false;
                return false;
            }
        });

        workerThread.start();
        workerThread.setPriority(Thread.MAX_PRIORITY);
    }

    // index of the list child showing the given position, or -1 when it is not on screen
    final int getChildIndex(int position) {
        // Example: first visible position 5 with one header gives an offset of 4, so position 7
        // maps to child 3. That child is returned only if the list has more than 3 children.
        int childIndex = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
        return childIndex < 0 || childIndex >= listView.getChildCount() ? -1 : childIndex;
    }

    /**
     * Turning loading on queues the first 20 albums at once. Turning it off only stops getView
     * from queuing decodes; preloading after a scroll still runs.
     */
    final synchronized void setLoadAlbumArt(boolean doAlbumArt) {
        loadAlbumArt = doAlbumArt;
        if (loadAlbumArt) {
            preloadAlbumArt(0);
        }
    }

    /**
     * The position is an album index. The row is bound from the album's first track, then
     * addRowDetails rebuilds the per-track views.
     */
    @Override
    public View getView(final int position, View cachedView, ViewGroup container) {
        Log.d(TAG, "getView() position=" + position);
        View rowView = cachedView;
        MusicItem item = (MusicItem) ((ArrayList) albumGroups.get(position)).get(0);
        // A row is inflated only when the list offers no recycled view; its holder keeps the child
        // views so later binds skip the lookups.
        if (rowView == null) {
            Log.d(TAG, "getView() new rowView");
            LayoutInflater inflater = (LayoutInflater) host
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.music_listview_row, container, false);
            rowView.setDrawingCacheEnabled(false);
            rowView.setOnClickListener(null);
            rowView.setOnLongClickListener(null);
            ViewHolder rowHolder = new ViewHolder(MusicListAdapter.this);
            rowHolder.thumbView = (ImageView) rowView.findViewById(R.id.musicListViewArtwork);
            rowHolder.loadingView = (ImageView) rowView
                    .findViewById(R.id.musicListViewArtworkDefault);
            rowHolder.titleView = (TextView) rowView
                    .findViewById(R.id.musicListViewArtworkAlbums);
            rowHolder.subtitleView = (TextView) rowView
                    .findViewById(R.id.musicListViewArtworkArtists);
            rowHolder.container = rowView;
            rowView.setTag(rowHolder);
        }
        final ViewHolder rowHolder = (ViewHolder) rowView.getTag();
        // In redraw mode, a holder still showing the same position keeps its thumbnail. Example:
        // with needsRedraw true and the holder at 4, a request for 4 skips this block and a
        // request for 9 rebinds.
        if (!needsRedraw || rowHolder.position != position) {
            rowHolder.position = position;
            Bitmap thumb = artworkCache.get(item.thumbPath);
            // A cached bitmap that has already been recycled counts as missing.
            if (thumb != null && !thumb.isRecycled()) {
                rowHolder.thumbView.setImageBitmap(thumb);
                rowHolder.loadingView.setVisibility(View.INVISIBLE);
                rowHolder.thumbView.setVisibility(View.VISIBLE);
                rowHolder.thumbnail = thumb;
                // Each bind from the cache fades the artwork in from 20% to full opacity over 400
                // ms.
                Animation anim = new AlphaAnimation(0.2f, 1f);
                anim.setDuration(400);
                rowHolder.thumbView.startAnimation(anim);
            } else {
                // Without artwork the placeholder shows, the old drawable is detached, and the
                // holder's previous bitmap is recycled before a decode is queued.
                rowHolder.loadingView.setVisibility(View.VISIBLE);
                rowHolder.thumbView.setVisibility(View.INVISIBLE);
                if (rowHolder.thumbView.getDrawable() != null) {
                    rowHolder.thumbView.getDrawable().setCallback(null);
                }
                rowHolder.thumbView.setImageDrawable(null);
                if (rowHolder.thumbnail != null) {
                    rowHolder.thumbnail.recycle();
                    rowHolder.thumbnail = null;
                }
                // A decode is queued only while loading is enabled and the track names an artwork
                // path. The flag passed here is true, where preloadAlbumArt passes false.
                if (loadAlbumArt && !TextUtils.isEmpty(item.thumbPath)) {
                    workerThread.enqueue(item.thumbPath, position, true);
                }
            }
        }

        rowHolder.titleView.setText(item.album);
        rowHolder.subtitleView.setText(item.artist);

        if (rowView != null) {
            String genreYear = "";
            rowView.findViewById(R.id.musicListViewDownload).setVisibility(View.GONE);
            // Non-local tracks use the genre carried in their data. Local files read genre and
            // year from the file itself on API 10 and up; on older releases the line stays empty.
            if(item.mediaSource != MediaSource.Local){
                if (!TextUtils.isEmpty(item.genre)) {
                    genreYear = item.genre;
                }
                if (item.mediaSource == MediaSource.CL_Cloud) {
                    // The download button is hidden on every bind and shown again only for cloud
                    // albums.
                    Button downloadButton = (Button)rowView.findViewById(R.id.musicListViewDownload);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {                            
                            // The album is looked up by the position captured at bind time, when
                            // the click happens; each track of that group becomes one MediaItem.
                            ArrayList metadatas = (ArrayList) albumGroups.get(position);
                            ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                            if(metadatas != null){
                                int size = metadatas.size();
                                for (int i = 0; i < size; i++){                                
                                    MusicItem musicItem = (MusicItem)metadatas.get(i);
                                    MediaItem mediaItem = new MediaItem();
                                    mediaItem.caption = musicItem.album;
                                    // filePath is the field the downloader reads here.
                                    mediaItem.filePath = musicItem.filePath;
                                    items.add(mediaItem);
                                }
                            }
                            // The progress dialog is shown with the number of files before the
                            // download starts; it is skipped when the host exposes no layout
                            // manager.
                            ViewLayoutManager viewLayoutManager = (ViewLayoutManager)host.getJavaScriptInterface("HUFLAYOUTMANAGER");
                            if(viewLayoutManager != null){
                                viewLayoutManager.popDownloadProgressDialog(items.size(), 0);
                            }
                            DownloadManager downloadManager = DownloadManager.getInstance();                        
                            downloadManager.downloadCloudFiles(items, DownloadMode.MANUAL, null);
                            downloadManager.release();
                        }                    
                    });
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    genreYear = getGenreYear(item.filePath);
                }
            }
            setRowText(rowView, R.id.musicListViewYearGenre, genreYear);
        }
        // Detail views are rebuilt on every bind, redraw mode or not, so check boxes and the
        // playing marker follow the current state.
        addRowDetails(rowView, position);
        return rowView;
    }

    /**
     * Builds "year, genre" from the file's metadata. A missing or "0" year is dropped, and the
     * comma appears only when both parts exist. Example: year 2004 with genre Rock gives "2004,
     * Rock", year 0 with Jazz gives "Jazz", and neither gives "".
     */
    @TargetApi(10)
private static String getGenreYear(String filePath) {
        String genreYear = "";
        String year = "";
        String genre = "";
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(filePath);
            genre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            year = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (Exception ex) {
            Log.e(TAG, "retrieve genre and year failed");
            return "";
        } finally {
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (Exception ex) {
                    Log.e(TAG, "release retriever failed");
                }
            }
        }
        try {
            if (!TextUtils.isEmpty(year)){
                if("0".equals(year)){
                    year = "";
                }
            }else{
                year = "";
            }
            genreYear = year;
            if (!TextUtils.isEmpty(genre)){
                if(!TextUtils.isEmpty(year)){
                    genreYear += ", ";
                }
                genreYear += genre;
            }
        } catch (Exception ex) {
            Log.e(TAG, "retrieve genre and year failed");
        }
        return genreYear;
    }

    final void setRowClickListener(RowClickListener clickListener) {
        rowClickListener = clickListener;
    }

    final void setListDataListener(DataRequestHandler listener) {
        listDataListener = listener;
    }

    /**
     * Clears everything as resetData does, but leaves hasReset as it was.
     */
    final synchronized void reset() {
        resetData(false);
    }

    /**
     * Interrupts the current decode thread, clears the adapter rows and the artwork cache, and
     * empties every list and counter, so track indices restart at 0.
     */
    final synchronized void resetData(boolean reset) {
        Log.i(TAG, "reset: " + reset);
        // The interrupted thread is replaced with a new one below, whatever the value of reset.
        workerThread.interrupt();
        clear();
        clearCache();

        checkMode = false;
        nextIndex = 0;
        playingIndex = -1;
        visibleIndex = -1;
        albumKeys.clear();
        albumNames.clear();
        // Cleared under lock because setChecked, isChecked and toggleCheckbox use lock around this
        // list rather than the adapter monitor.
        synchronized(lock) {
            checkedIds.clear();
        }
        // Each group list is emptied before the outer list is cleared, so any code still holding a
        // group reference sees it empty.
        for (int i = 0; i < albumGroups.size(); i++) {
            ArrayList group = (ArrayList) albumGroups.get(i);
            group.clear();
        }
        albumGroups.clear();
        itemsById.clear();
        
        workerThread = new ThumbDecodeThread(this);
        workerThread.start();
        // Only resetData(true) sets hasReset, which makes the next toggleCheckbox rebind rows
        // fully.
        if (reset){
            hasReset = true;
        }
        notifyDataSetChanged();
    }

    /**
     * The footer is added before setAdapter, since older Android releases accept ListView footers
     * only before the adapter is set; the footer cannot be selected.
     */
    final synchronized void init() {
        Log.i(TAG, "init");
        footerView = ((LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.music_listview_footer, listView, false);
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(this);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list and drops the footer, the recycler listener, the decode thread, the artwork
     * and the detail view pool; the adapter's rows are not cleared.
     */
    final synchronized void uninit() {
        Log.i(TAG, "uninit");
        listView.setVisibility(View.INVISIBLE);
        listView.removeFooterView(footerView);
        listView.setRecyclerListener(null);
        workerThread.interrupt();
        clearCache();
        detailViewCache.clear();
    }

    private synchronized void clearCache() {
        Log.i(TAG, "clearCache");
        artworkCache.release();
    }

    // NOTICE: this is not called until the first
    //  call to getView for the position
    private void addRowDetails(View rowView, int position) {
        Log.d(TAG, "addRowDetails() albumid = " + position);
        View rowDetails, view_line;
        // The container is emptied first, so each bind rebuilds the album's whole track list from
        // scratch.
        ViewGroup rowLists = (ViewGroup) rowView.findViewById(R.id.musicListViewRowLists);
        rowLists.removeAllViews();
        int groupLength = ((ArrayList) albumGroups.get(position)).size();
        for (int i = 0; i < groupLength; i++) {
            MusicItem item = (MusicItem) ((ArrayList) albumGroups.get(position)).get(i);

            // Cycles through pool slots: -1 becomes 0, then 1 up to 199, after which 199 % 199 + 1
            // returns to 1, so slot 0 is taken only once.
            detailCacheIndex = detailCacheIndex % 199 + 1;
            // A slot past the end of the pool inflates a new view and appends it. An existing slot
            // hands back a view that may still sit in another row.
            if(detailViewCache.size()-1 < detailCacheIndex){
                rowDetails = (host == null) ? null : ((LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.music_listview_row_details, null, false);
                if (rowDetails == null) {
                    Log.w(TAG, "Cannot inflate new cache view");
                    rowDetails = null;
                }
                else{
                    detailViewCache.add(rowDetails);
                }
            }else{
                rowDetails = (View) detailViewCache.get(detailCacheIndex);
            }

            // A view that could not be inflated means this track is left out of the row.
            if (rowDetails == null) {
                Log.e(TAG, "addRowDetails() rowDetails == null, i = " + i);
                continue;
            }

            // A pooled view can have only one parent, so it is taken out of whatever row held it
            // before it is added here.
            ViewGroup parent = ((ViewGroup) rowDetails.getParent());
            if (parent != null) {
                parent.removeView(rowDetails);
            }

            // Track numbers of 0 or less show blank; track 3 shows "3.".
            setRowText(rowDetails, R.id.musicListViewTrack,
                    (item.songTrackId <= 0) ? "" : item.songTrackId + ".");
            setRowText(rowDetails, R.id.musicListViewTitle, item.title);
            setRowText(rowDetails, R.id.musicListViewAlbum, item.album);
            setRowText(rowDetails, R.id.musicListViewArtist, item.artist);
            // This text is what rowClick and checkBoxClick parse back into the track index.
            setRowText(rowDetails, R.id.musicListViewIndex, item.index + "");

            // The integer resource: non-zero shows album and artist, 0 hides them.
            int visibility = MediaUriUtil.toVisibility(host.getResources()
                    .getInteger(R.integer.MusicListView_rowDetailVisibility));
            View view = rowDetails.findViewById(R.id.musicListViewAlbum);
            view.setVisibility(visibility);
            view = rowDetails.findViewById(R.id.musicListViewArtist);
            view.setVisibility(visibility);

            rowLists.addView(rowDetails, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            view_line = rowDetails.findViewById(R.id.view_line);
            // The separator is hidden under the last track only; for three tracks, i = 0 and 1
            // show it and i = 2 does not.
            view_line.setVisibility(((groupLength - 1) == i) ? View.GONE : View.VISIBLE);

            // The playing marker is matched against the global track index, not the album
            // position.
            rowDetails.findViewById(R.id.musicListViewPlaying).setVisibility(
                    (playingIndex == item.index) ? View.VISIBLE : View.INVISIBLE);
            rowDetails.findViewById(R.id.musicListViewCheckBox).setVisibility(
                    checkMode ? View.VISIBLE : View.INVISIBLE);
            // Checked state is set only in check mode; outside it the box is hidden and keeps
            // whatever state it had.
            if (checkMode) {
                synchronized(lock) {
                    ((CheckBox) rowDetails.findViewById(R.id.musicListViewCheckBox))
                            .setChecked(checkedIds.indexOf(item.index) != -1);
                }
            }

            rowDetails.setOnClickListener(rowClick);
            rowDetails.setOnLongClickListener(rowLongClick);
            rowDetails.findViewById(R.id.musicListViewCheckBox).setOnClickListener(checkBoxClick);
            // Records the position whose details were built last, which the scroll listener uses
            // as the preload start.
            visibleIndex = position;
        }
    }

    /**
     * Tracks join the album keyed by the album text followed by the artist text. Example: tracks
     * A1, B1, A2 get indices 0, 1 and 2. Album A at position 0 holds 0 and 2, album B at position
     * 1 holds 1, and only A1 and B1 enter the adapter.
     */
    final synchronized void addTrack(MusicItem trackMetaData) {
        // check to see if we have a new album
        String albumKey = trackMetaData.album + trackMetaData.artist; // album key is the album name plus the artist
        boolean newAlbum = albumKeys.indexOf(albumKey) == -1;

        // add new album considerations
        if (newAlbum) {
            albumKeys.add(albumKey); // add the album to the list of albums
            albumNames.add(trackMetaData.album);
            // The new key was just appended, so this index equals the current group count and the
            // group lands in the matching slot.
            albumGroups.add(albumKeys.indexOf(albumKey), new ArrayList());
        }

        int albumidIndex = albumKeys.indexOf(albumKey); // store the albumidIndex
        trackMetaData.index = nextIndex;
        itemsById.put(trackMetaData.index, trackMetaData);
        nextIndex++;
        ArrayList trackList = (ArrayList) albumGroups.get(albumidIndex); // store the tracks with
                                                                         // the albumid index
        trackList.add(trackMetaData);

        // only the first track of each album goes into the ArrayAdapter;
        // the other tracks are shown as details of that album's row

        if (newAlbum) {
            super.add(trackMetaData);
        }
    }

    /**
     * Checks up to 20 albums from start and queues a decode for each one whose artwork is missing
     * or recycled. Example: start 30 with 35 albums checks 30 to 34. Nothing is queued when start
     * is negative or the decode thread has stopped.
     */
    final synchronized void preloadAlbumArt(int start) {
        int step = 20;
        for (int i = 0; i < step; i++) {
            int index = start + i;

            if (workerThread.isAlive() && albumGroups.size() > index && start >= 0) {
                MusicItem item = (MusicItem) ((ArrayList) albumGroups.get(index)).get(0);
                Bitmap thumb = artworkCache.get(item.thumbPath);
                if (thumb == null || thumb.isRecycled()) {
                    workerThread.enqueue(item.thumbPath, index, false);
                }
            }
        }
    }

    final synchronized int getCheckedCount() {
        return checkedIds == null ? 0 : checkedIds.size();
    }

    private static void setRowText(View rowView, int id, String text) {
        if (rowView != null) {
            ((TextView) rowView.findViewById(id)).setText(text);
        }
    }

    final boolean isChecked(int index) {
        synchronized(lock) {
            return checkedIds.indexOf(index) != -1;
        }
    }

    /**
     * Leaving check mode drops all selections. The first call after resetData(true) rebinds rows
     * fully and clears hasReset; other calls keep thumbnails already bound.
     */
    final void toggleCheckbox(boolean visible) {
        synchronized(lock) {
            Log.i(TAG, "toggleCheckbox");
            checkMode = visible;
            if (!visible) {
                checkedIds.clear();
            }
            needsRedraw = !hasReset;
            hasReset = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        Log.d(TAG, "notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    /**
     * invalidate true turns redraw mode off so the next layout rebinds rows fully; false keeps
     * bound thumbnails. This only records state, so the caller must notify.
     */
    final synchronized void setPlaying(int index, boolean invalidate) {
        Log.i(TAG, "setOnPlaying: " + index);
        playingIndex = index;
        needsRedraw = !invalidate;
    }

    /**
     * Adding an index already checked, or removing one not checked, leaves the list unchanged.
     * Either way rows are refreshed in redraw mode, keeping bound thumbnails.
     */
    final void setChecked(int index, boolean checked) {
        synchronized(lock) {
            Log.d(TAG, "setCheckedData " + index);
            if (checked) {
                int result = checkedIds.indexOf(index);
                if(result == -1){
                    checkedIds.add(index);
                }
            } else {
                int result = checkedIds.indexOf(index);
                if (result != -1) {
                    checkedIds.remove(result);
                }
            }
            needsRedraw = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds one MediaItem per checked index in checking order. Caption comes from the title,
     * flags from the estimated size, and selected from the DLNA transcoding value.
     */
    final ArrayList getCheckedTracks() {
        Iterator iterator = checkedIds.iterator();
        ArrayList selected = new ArrayList();
        while (iterator.hasNext()) {
            Integer id = (Integer) iterator.next();
            MediaItem selectedItem = new MediaItem();
            MusicItem thisId = (MusicItem) itemsById.get(id.intValue());
            selectedItem.caption = thisId.title;
            selectedItem.filePath = thisId.filePath;
            selectedItem.flags = thisId.estimatedSize;
            selectedItem.selected = thisId.transcodingByDlna;
            selected.add(selectedItem);
        }
        return selected;

    }

    /**
     * Finds the first album with this name, whatever its artist. Its first track takes the path
     * only if it has none yet, and then the decode for that album position is queued.
     */
    final synchronized void replaceAlbumArt(String thumbPath, String album) {
        int index = albumNames.indexOf(album);
        if(index != -1) {
            ArrayList trackList = (ArrayList) albumGroups.get(index);
            MusicItem item = (MusicItem) trackList.get(0);
            if(item.thumbPath == null || item.thumbPath.length() <= 0) {
                Log.i(TAG, "replaceAlbumArt: " + thumbPath);
                item.thumbPath = thumbPath;
                workerThread.enqueue(thumbPath, index, true);
            }
        }
    }
}

/*
 * Feeds an album's track list into a ListView, with a header that shows the album title and a
 * footer; for the CL_Cloud source the header also gets a download button and a sync switch whose
 * state is fetched asynchronously. Items are stored in the ArrayAdapter and also in a map keyed by
 * each item's index, which getView reads by position. Rows carry string tags built from the item
 * index, so playing and checked state can be changed directly on rows on screen, and getView
 * applies the same state when a row is rebound. init must run before addItem, because the first
 * item writes into the header that init creates, and release undoes init.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.ads.MediaUriUtil;
import com.torletro.media.MediaSource;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.mediagrid.MediaItem;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Separate listener and loader classes read and write the package-visible fields below, so
 * changing them affects those classes too.
 */
class AlbumTrackListAdapter extends ArrayAdapter<Object> {

    static final String                 TAG                 = AlbumTrackListAdapter.class.getSimpleName();

    private final ListView              listView;
    private View                        headerView          = null;
    private View                        footerView          = null;

    RowClickListener                    rowListener         = null;
    String                              albumKey            = null;

    private boolean                     checkMode           = false;
    /**
     * -1 means no track is playing; compared against item.index in getView and used to build the
     * "playing_" tag.
     */
    private int                         playingId           = -1;
    /**
     * Keyed by MusicItem.index; getView looks items up here by list position, so each item's index
     * is expected to equal its position in the adapter.
     */
    private SparseArray<MusicItem>      itemsById           = new SparseArray<>();
    /**
     * Holds item indices in the order they were checked; getCheckedItems returns items in this
     * order.
     */
    private ArrayList<Integer>          checkedIds          = new ArrayList<>();

    /**
     * A concurrent map because ThumbnailLoader writes to it from background threads while release
     * reads it on the UI thread.
     */
    ConcurrentHashMap<String, Bitmap>   bitmapCache         = new ConcurrentHashMap<String, Bitmap>();

    final int                           thumbnailSize;
    private final MediaSource           source;

    DataRequestHandler                  syncListener;

    private View.OnClickListener        rowClickListener    = new RowTapListener(this);
    private View.OnClickListener        checkBoxClickListener=new CheckBoxClickListener(this);
    private View.OnLongClickListener    rowLongClickListener= new RowLongClickListener(this);

    HufHost host;

    AlbumTrackListAdapter(HufHost host, ListView listView, MediaSource source) {
        super(host, R.layout.music_listview_row_details);
        this.host = host;
        this.listView = listView;
        // Used as both width and height when ThumbnailLoader decodes artwork.
        this.thumbnailSize = this.host.getResources().getInteger(R.integer.browser_music_list_decode_size);
        this.source = source;
    }

    //-------------------------------------------------------------------------
    // Data Handling
    //-------------------------------------------------------------------------
    final void init() {
        // Inflates the header and footer and attaches them with isSelectable false, so the list
        // does not treat them as clickable items.
        Log.v(TAG, "init");

        final LayoutInflater inflater = (LayoutInflater)
            host.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        headerView = inflater.inflate(R.layout.music_listview_header, listView, false);
        listView.addHeaderView(headerView, null, false);

        // Of the header's artwork views, only the album title view stays visible;
        // setHeaderAlbumTitle later writes into it.
        headerView.findViewById(R.id.musicListViewArtworkAlbums).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.musicListViewArtwork).setVisibility(View.GONE);
        headerView.findViewById(R.id.musicListViewArtworkDefault).setVisibility(View.GONE);
        headerView.findViewById(R.id.musicListViewArtworkArtists).setVisibility(View.GONE);
        headerView.findViewById(R.id.musicListViewYearGenre).setVisibility(View.GONE);

        footerView = inflater.inflate(R.layout.music_listview_footer, listView, false);
        listView.addFooterView(footerView, null, false);

        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        listView.setAdapter(this);
        listView.setVisibility(View.VISIBLE);
    }

    final void release() {
        // Bitmaps are recycled here, and ThumbnailLoader treats a recycled cache entry as a miss,
        // so a later load decodes the image again.
        listView.removeHeaderView(headerView);
        listView.removeFooterView(footerView);
        listView.setVisibility(View.INVISIBLE);

        for (Bitmap bm : bitmapCache.values()) {
            bm.recycle();
        }
        bitmapCache.clear();
    }

    //-------------------------------------------------------------------------
    // Data operations
    //-------------------------------------------------------------------------
    final void addItem(final MusicItem item) {
        // A duplicate index is ignored, so adding the same item twice does not add a second row.
        if (itemsById.indexOfKey(item.index) < 0) {
            // Only the item with index 0 sets up the header, and it fixes albumKey, which the
            // download and sync listeners use.
            if (item.index == 0) {
                if (!TextUtils.isEmpty(item.parentTitle)) {
                    setHeaderAlbumTitle(headerView, item.parentTitle);
                }
                albumKey = item.parentId;
                // setSyncListener must have been called before this point, because the branch
                // calls syncListener directly.
                if (source == MediaSource.CL_Cloud) {
                    // Prefetch menu
                    final View downloadBtn = headerView.findViewById(R.id.musicListViewDownload);
                    downloadBtn.setVisibility(View.VISIBLE);
                    // Get user action
                    downloadBtn.setOnClickListener(new DownloadClickListener(this));

                    // Prefetch menu switch
                    final View syncSwitch = headerView.findViewById(R.id.musicListViewSyncSwitch);
                    final TextView syncText = (TextView) headerView.findViewById(R.id.musicListSyncSwitchText);

                    // One reference is shared by the switch's click listener and the async
                    // callback; it stays null until the state arrives or the switch is clicked.
                    final AtomicReference<SyncState> syncState = new AtomicReference<>();
                    syncSwitch.setOnClickListener(new SyncSwitchClickListener(this, syncState, syncSwitch, syncText));

                    syncListener.getSyncState(albumKey, new SyncStateCallback(this, syncState, syncSwitch, syncText));
                }
            }
            // The map and the ArrayAdapter are updated together, so getCount and the index lookup
            // in getView stay in step.
            itemsById.put(item.index, item);
            super.add(item);
        }
    }

    //-------------------------------------------------------------------------
    // Data operations
    //-------------------------------------------------------------------------
    final void updateItem(int id, String thumbPath, String album, String title) {
        // An unknown id is logged and ignored; for a known id the item is changed in place and the
        // list redraws.
        if (itemsById.indexOfKey(id) < 0) {
            Log.w(TAG, "replaceData at position[" + id + "] but not found. Ignore the operation.");
            return;
        }
        final MusicItem item = itemsById.get(id);
        item.album = album;
        item.thumbPath = thumbPath;
        item.title = title;
        notifyDataSetChanged();
    }

    final void setPlayingId(int index) {
        // findViewWithTag only finds rows that are on screen; rows off screen get the right icon
        // from the playingId check in getView when they are bound.
        final View oldPlayingImage = listView.findViewWithTag("playing_" + playingId);
        if (oldPlayingImage != null) {
            oldPlayingImage.setVisibility(View.INVISIBLE);
        }
        playingId = index;
        final View newPlayingImage = listView.findViewWithTag("playing_" + playingId);
        if (newPlayingImage != null) {
            newPlayingImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d(TAG, "notifyDataSetChanged");
    }
    //-------------------------------------------------------------------------
    // Checked operations
    //-------------------------------------------------------------------------

    public final void setChecked(int index, boolean isChecked) {
        Log.v(TAG, "setCheckedData: [" + index + "] " + isChecked);
        if (isChecked) {
            // indexOf(Integer) compares values, so an index that is already checked is not added
            // again.
            if (checkedIds.indexOf(index) == -1) {
                checkedIds.add(index);
            }
        }
        else {
            // The position is looked up first because remove(int) on the list removes by position,
            // not by value.
            final int k = checkedIds.indexOf(index);
            if (k != -1) {
                checkedIds.remove(k);
            }
        }

        // Only a checkbox on screen is updated here; getView sets the checked state when rows in
        // check mode are rebound.
        final CheckBox chkBox = (CheckBox) listView.findViewWithTag("chkbox_" + index);
        if (chkBox != null) {
            Log.v(TAG, " > chkBox.setChecked: " + isChecked);
            chkBox.setChecked(isChecked);
        }
    }

    final ArrayList<MediaItem> getCheckedItems() {
        // Builds new MediaItems holding only the title and file path of each checked track.
        final Iterator<Integer> it = checkedIds.iterator();
        final ArrayList<MediaItem> checkedItems = new ArrayList<>();
        while (it.hasNext()) {
            final Integer k = it.next();
            final MediaItem item = new MediaItem();

            // Each checked index is expected to be in the map; checkedIds is cleared together with
            // the map in reset.
            MusicItem data = itemsById.get(k);
            item.caption = data.title;
            item.filePath = data.filePath;

            checkedItems.add(item);
        }
        return checkedItems;
    }

    final boolean isChecked(int index) {
        return checkedIds.indexOf(index) != -1;
    }

    final void setCheckMode(boolean checked) {
        checkMode = checked;
        final int visibility = (checkMode ? View.VISIBLE : View.INVISIBLE);
        // Leaving check mode drops every checked index, so entering check mode again starts with
        // nothing checked.
        if (!checkMode) {
            checkedIds.clear();
        }
        // Only rows attached to the list are changed here; children without a RowHolder tag are
        // skipped, and rows bound later get their visibility in getView.
        final int sz = listView.getChildCount();
        for (int k = 0; k < sz; k++) {
            View view = listView.getChildAt(k);
            if (view != null) {
                RowHolder holder = (RowHolder)view.getTag();
                if (holder != null) {
                    holder.checkBox.setVisibility(visibility);
                }
            }
        }
    }

    final int getCheckedCount() {
        return checkedIds.size();
    }

    final void setRowListener(RowClickListener listener) {
        this.rowListener = listener;
    }

    final void setSyncListener(DataRequestHandler handler) {
        this.syncListener = handler;
    }

    final void reset() {
        // Clears playing, check and item state together so the maps and the adapter stay in step;
        // albumKey and the bitmap cache are left as they are.
        playingId = -1;
        checkMode = false;
        checkedIds.clear();
        itemsById.clear();
        super.clear();
        notifyDataSetChanged();
    }

    private void setHeaderAlbumTitle(View headerView, String name) {
        if (headerView != null) {
            final TextView albumView  = (TextView) headerView.findViewById(R.id.musicListViewArtworkAlbums);
            if (albumView != null) {
                albumView.setText(name);
            }
        }
    }

    //-------------------------------------------------------------------------
    // GetView
    //-------------------------------------------------------------------------
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // position is used as the map key, following the index-equals-position rule noted on
        // itemsById.
        final MusicItem item = itemsById.get(position);

        // Listeners are attached once, when the row is inflated; each one later reads the row's
        // index from its tags or holder.
        if (view == null) {

            final LayoutInflater inflater = (LayoutInflater)host.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.music_listview_row_details, null);
            view.setOnClickListener(rowClickListener);
            view.setOnLongClickListener(rowLongClickListener);
            view.findViewById(R.id.musicListViewCheckBox).setOnClickListener(checkBoxClickListener);

            RowHolder holder = new RowHolder();
            holder.playingView = view.findViewById(R.id.musicListViewPlaying);
            holder.albumArt = (ImageView) view.findViewById(R.id.musicListViewAlbumArt);
            holder.album = (TextView) view.findViewById(R.id.musicListViewAlbum);
            holder.artist = (TextView) view.findViewById(R.id.musicListViewArtist);
            holder.track = (TextView) view.findViewById(R.id.musicListViewTrack);
            holder.title = (TextView) view.findViewById(R.id.musicListViewTitle);
            holder.checkBox = (CheckBox) view.findViewById(R.id.musicListViewCheckBox);

            view.setTag(holder);
        }

        RowHolder holder = (RowHolder) view.getTag();

        // The integer resource is turned into a View visibility (non-zero shows, 0 hides).
        int rowVisibility = MediaUriUtil.toVisibility(host.getResources().getInteger(R.integer.MusicListView_rowDetailVisibility));
        holder.album.setVisibility(rowVisibility);
        holder.artist.setVisibility(rowVisibility);

        // The row already shows this item (same index and file path), so only the checkbox
        // visibility is refreshed, and the text, artwork and thumbnail loading are skipped.
        if (holder.rowId == item.index && item.filePath.equals(holder.key)) {
            holder.checkBox.setVisibility(checkMode ? View.VISIBLE : View.INVISIBLE);
        }
        else {

            holder.rowId = item.index;
            holder.key   = item.filePath;
            // These tags are what setPlayingId and setChecked search for, and
            // CheckBoxClickListener parses the number back out of the "chkbox_" tag.
            holder.playingView.setTag("playing_" + item.index);
            holder.checkBox.setTag("chkbox_" + item.index);

            view.setTag(holder);

            holder.album.setText(item.album);
            holder.artist.setText(item.artist);
            holder.title.setText(item.title);
            // A track id of 0 or less shows nothing; for example, 3 shows "3.".
            holder.track.setText(item.songTrackId <= 0 ? "" : item.songTrackId + ".");

            // load async
            if (TextUtils.isEmpty(item.thumbPath)) {
                // With no thumbnail path, the default music artwork is shown and no loader is
                // started.
                holder.albumArt.setImageResource(R.drawable.browser_music_grid);
                holder.albumArt.setVisibility(View.VISIBLE);
            }
            else {
                // The loader checks holder.rowId against this position when it finishes, so a
                // result for a row that has since been rebound is dropped.
                new ThumbnailLoader(this, holder, position).execute(item.thumbPath);
            }

            // Playing visibility
            holder.playingView.setVisibility(item.index == playingId ? View.VISIBLE : View.INVISIBLE);

            // Check box visibility
            if (checkMode) {
                // A row that becomes visible in check mode takes its checked state from
                // checkedIds.
                holder.checkBox.setVisibility(View.VISIBLE);
                boolean checked = isChecked(item.index);
                holder.checkBox.setChecked(checked);
            }
            else {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }
}

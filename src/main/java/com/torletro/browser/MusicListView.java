/*
 * Presents MusicListAdapter as a MediaBrowser. The constructor inflates the list layout into the
 * parent's scroll container and creates the adapter, start attaches the adapter to the list, and
 * destroy tears both down. Tracks arrive one JSON string at a time through addData, which counts
 * them against the limit from setSelectionLimit and turns artwork loading on only when the last
 * one arrives. Selection, play state and artwork updates pass through to the adapter. The
 * configuration-change pair takes the list container out and puts the same view back, so no data
 * is reloaded.
 */
package com.torletro.browser;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.ArrayList;

/**
 * An implementation of MediaBrowser for displaying a list with album art,
 * song title, and artist.
 *
 */
public final class MusicListView implements MediaBrowser {
    MusicListAdapter adapter = null;
    private ViewGroup container = null;
    /**
     * The getAlbumArt flag from the last addData call, which isDataChanged reports.
     */
    boolean albumArtUpdating = false;
    /**
     * Track index last marked as playing, reapplied after each addData while artwork loading is
     * on; destroy sets it back to -1.
     */
    int pendingAlbumIndex = -1;
    /**
     * Tracks added since the last resetData, compared with totalDataLength to spot the final
     * track.
     */
    private int addedCount = 0;
    /**
     * Set by setSelectionLimit. It serves both as the expected number of tracks and as the count
     * at which a selection is full.
     */
    private int totalDataLength = 0;
    private SelectionListener checkedListener = null;
    private ListView listView = null;
    private View listViewContainer;
    private final ViewGroup listViewRoot;

    /**
     * Instantiates a new music list.
     * @param hufhost The hufhost.
     * @param parent The parent's view group.
     *
     */
    public MusicListView(HufHost hufhost, ViewGroup parent) {
        Log.d("ListView", "ListView()");
        container = parent;
        listViewRoot = (ViewGroup) container.findViewById(R.id.musicListViewRoot);
        LayoutInflater layoutinflater = (LayoutInflater) hufhost
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listViewContainer = layoutinflater.inflate(R.layout.music_listview, null, false);
        listView = ((ListView) listViewContainer.findViewById(R.id.music_listView));
        ((ViewGroup) listViewRoot.findViewById(R.id.musicListViewScrollViewParent))
                .addView(listViewContainer);
        adapter = new MusicListAdapter(hufhost, listView);
    }

    @Override
    public void setParentView(ViewGroup parent) {
        // toggleView, preConfigChange, postConfigChange and destroy look up views in this parent,
        // while listViewRoot stays the one found at construction.
        container = parent;
    }

    @Override
    public void setLabelVisible(boolean visible) {
        // not implemented
    }

    /**
     * Hiding also clears the adapter's data through reset, which leaves hasReset untouched;
     * showing changes only visibility.
     */
    @Override
    public void toggleView(boolean visible) {
        if (listViewRoot != null) {
            Log.i("ListView", "toggleView: " + visible);
            listViewRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible) {
                adapter.reset();
            }
        }
    }

    @Override
    public void setViewMode(ViewMode mode) {
        Log.i("ListView", "setMode " + mode);
        // Edit mode shows the check boxes; any other mode hides them and drops all selections.
        adapter.toggleCheckbox(mode == ViewMode.Edit);
    }

    @Override
    public void setCheckedData(int index, boolean checked) {
        adapter.setChecked(index, checked);
        int checkedCount = adapter.getCheckedCount();
        if (checkedListener == null)
            return;
        // The first argument is false once every selectable track is checked and true otherwise. A
        // limit of 5 with 5 checked reports (false, 5).
        if (checkedCount == totalDataLength) {
            checkedListener.onSelectionChanged(false, checkedCount);
        } else {
            checkedListener.onSelectionChanged(true, checkedCount);
        }
    }

    @Override
    public ArrayList getCheckedData() {
        return adapter.getCheckedTracks();
    }

    @Override
    public boolean isCheckedData(int index) {
        return adapter.isChecked(index);
    }

    @Override
    public void reload(int start, boolean force) {
        // start and force are ignored; every reload clears all data and restarts the track count.
        Log.v("ListView", "reload: " + start + ", " + force);
        resetData();
    }

    /**
     * Reset the list and associated data.
     */
    public void resetData() {
        Log.i("ListView", "resetData");
        addedCount = 0;
        adapter.resetData(true);
    }

    @Override
    public void setClickListener(RowClickListener clickListener) {
        Log.i("ListView", "setOnClickListener");
        adapter.setRowClickListener(clickListener);
    }

    @Override
    public void setDataRequestHandler(DataRequestHandler handler) {
        adapter.setListDataListener(handler);
    }

    @Override
    public void setType(String type) {
        // not implemented
    }

    @Override
    public void setCaptionType(CaptionType type) {
        // not implemented
    }

    @Override
    public void setSelectionLimit(int limit) {
        totalDataLength = limit;
    }

    @Override
    public void addData(boolean getAlbumArt, int latency, String json) {
        MusicItem mediaitem = new MusicItem(json);
        adapter.addTrack(mediaitem);
        albumArtUpdating = getAlbumArt;
        addedCount++;

        if (albumArtUpdating) {
            if (addedCount == totalDataLength) {
                adapter.setLoadAlbumArt(true); // lastData, do album art loading
            }
            else {
                adapter.setLoadAlbumArt(false);
            }
            Log.d("ListView", "setNoUpdateAlbumArt addedCount=" + addedCount + " totalDataLength=" + totalDataLength);

            // The album set playing before its row arrived is marked once the rows are in.
            if (pendingAlbumIndex != -1) {
                adapter.setPlaying(pendingAlbumIndex, true);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /** Marks the album now playing; it is kept for rows that have not arrived yet. */
    public final void setOnPlaying(int index, String jsonData) {
        pendingAlbumIndex = index;
        adapter.setPlaying(index, true);
        adapter.notifyDataSetChanged();
    }

    /** As setOnPlaying, but the thumbnails already bound are not decoded again. */
    public final void setOnPlayingWithoutNotify(int index, String jsonData) {
        pendingAlbumIndex = index;
        adapter.setPlaying(index, false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void replaceData(int index, String thumbnail, String id, String json) {
        // The id argument is matched as an album name, and an empty thumbnail path is ignored.
        if (thumbnail != null && thumbnail.length() > 0) {
            adapter.replaceAlbumArt(thumbnail, id);
        }
    }
    @Override
    public void preConfigChange() {
        // Takes the list container out of its parent so it can be added back after the
        // configuration change.
        Log.i("ListView", "preConfigChanged");
        ViewGroup vg = ((ViewGroup) container.findViewById(R.id.musicListViewScrollViewParent));
        Log.e("ListView", "child count = " + vg.getChildCount());
        vg.removeAllViews();
    }


    @Override
    public void postConfigChange() {
        // Adds back the same container kept in listViewContainer, so the adapter keeps its rows.
        Log.i("ListView", "postConfigChanged");
        ViewGroup vg = ((ViewGroup) container.findViewById(R.id.musicListViewScrollViewParent));
        vg.addView(listViewContainer);
        adapter.notifyDataSetChanged(); // don't reload data
    }

    @Override
    public void start() {
        Log.i("ListView", "start");
        adapter.init();
    }

    @Override
    public void destroy() {
        // Clears the pending play index before the adapter tears down its decode thread and cache.
        pendingAlbumIndex = -1;
        adapter.uninit();
        View view = container.findViewById(R.id.musicListViewScrollViewParent);
        if (view != null) {
            ((ViewGroup) view).removeAllViews();
        }
    }
    
    @Override
    public boolean isDataChanged() {
        return albumArtUpdating;
    }

    @Override
    public void setSelectionListener(SelectionListener listener) {
        checkedListener = listener;
    }
}

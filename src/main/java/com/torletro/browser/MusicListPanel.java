/*
 * Implements MediaBrowser by inflating the music list layout into a scroll container inside the
 * parent view and passing data, check and playing-state calls to AlbumTrackListAdapter. Items
 * arrive one JSON string at a time through addData, each getting the next running index. The list
 * is redrawn only when the caller marks a batch as synced. The panel also holds a selection limit
 * and reports to a SelectionListener whether the checked count has reached it. Configuration
 * changes detach and reattach the same inflated container, so preConfigChange has to run before
 * postConfigChange.
 */
package com.torletro.browser;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torletro.media.MediaSource;
import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.ArrayList;

/**
 * MediaBrowser implementation showing music items in a ListView; it mostly forwards to
 * AlbumTrackListAdapter and keeps an item counter and selection state.
 */
public class MusicListPanel implements MediaBrowser
{
	private static final String tag = MusicListPanel.class.getSimpleName();
	
	private ViewGroup parentView;
	private ViewGroup listViewRoot;
	private View listContainer;
	private ListView listView;
	private AlbumTrackListAdapter adapter;

	/**
	 * Holds the value passed to setSelectionLimit, which setCheckedData compares with the
	 * adapter's checked count.
	 */
	private int previousCount = 0;
	private SelectionListener listener;
	
	/**
	 * Index given to the next added item; only reset() and reload() set it back to 0.
	 */
	private int itemIndex = 0;
	/**
	 * Last synced flag passed to addData, returned by isDataChanged.
	 */
	private boolean hasMore = false;
	
	public MusicListPanel(HufHost host, ViewGroup parentView,
			MediaSource mediaSource) {
		this.parentView = parentView;
		// parentView must contain musicListViewRoot, which must contain
		// musicListViewScrollViewParent; if either ID is missing, a later call on the null result
		// throws.
		this.listViewRoot = (ViewGroup)parentView.findViewById(R.id.musicListViewRoot);
		LayoutInflater li = 
				(LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so the same container can be removed and added again across
		// configuration changes.
		listContainer = li.inflate(R.layout.music_listview, null, false);
		listView = (ListView) listContainer.findViewById(
				R.id.music_listView);
		ViewGroup svcontainer = (ViewGroup)this.listViewRoot.findViewById(R.id.musicListViewScrollViewParent);
		svcontainer.addView(listContainer);
			
		this.adapter = new AlbumTrackListAdapter(host, listView, mediaSource);
	}
	
	@Override
	public final void setParentView(ViewGroup view) {
		// toggleView and the destroy and config-change lookups use the new view afterwards, but
		// listViewRoot stays bound to the view given to the constructor.
		this.parentView = view;
	}

	@Override
	public final void setType(String type) {
		
	}
	
	@Override
	public final void setViewMode(ViewMode mode) {
		// Only Edit turns check boxes on; every other mode turns them off.
		this.adapter.setCheckMode(mode == ViewMode.Edit);
	}

	@Override
	public final void setCaptionType(CaptionType type) {
		
	}

	@Override
	public final void setClickListener(RowClickListener listener) {
		this.adapter.setRowListener(listener);
	}

	@Override
	public final void setDataRequestHandler(DataRequestHandler handler) {
		this.adapter.setSyncListener(handler);
	}

	@Override
	public final void setSelectionListener(SelectionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void addData(boolean synced, int total, String jsonData) {
		// The total argument is ignored. Items are added without a redraw until a call with synced
		// true, so a batch becomes visible with one notifyDataSetChanged.
		MusicItem item = new MusicItem(jsonData);
		item.index = this.itemIndex++;
		this.adapter.addItem(item);
		
		this.hasMore = synced;
		if(this.hasMore)
			this.adapter.notifyDataSetChanged();
	}
	
	@Override
	public final void replaceData(int index, String title, String artist, String album)
	{
		Log.w(tag, "replaceData");
		
		this.adapter.updateItem(index, title, artist, album);
	}

	@Override
	public final void setSelectionLimit(int count) {
		this.previousCount = count;
	}

	@Override
	public final void toggleView(boolean visible) {
		// Hiding clears the adapter but leaves itemIndex alone, so items added after showing again
		// continue numbering from the old count unless reset or reload runs first.
		this.listViewRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
		parentView.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		if(!visible)
			this.adapter.reset();
	}

	/**
	 * Marks the playing item without a redraw; updatePosition below does the same and then
	 * refreshes the list.
	 */
	public final void setPosition(int id) {
		this.adapter.setPlayingId(id);
	}

	public final void updatePosition(int id) {
		this.adapter.setPlayingId(id);
		this.adapter.notifyDataSetChanged();
	}
	
	@Override
	public final void setCheckedData(int index, boolean checked) {
		this.adapter.setChecked(index, checked);
		// The count is read after the change, so the listener sees the new total; with a limit of
		// 3, checking a third item reports (false, 3) and unchecking one then reports (true, 2).
		int checkedCount = this.adapter.getCheckedCount();
		if (this.listener == null)
			return;
		// Reports false once the checked count equals the limit, true otherwise.
		if(checkedCount == this.previousCount) {
			this.listener.onSelectionChanged(false, checkedCount);
		}
		else {
			this.listener.onSelectionChanged(true, checkedCount);
		}
	}

	@Override
	public final ArrayList getCheckedData() {
		return this.adapter.getCheckedItems();
	}

	@Override
	public final boolean isCheckedData(int index) {
		return this.adapter.isChecked(index);
	}

	@Override
	public final void reload(int id, boolean checkData) {
		// Both arguments are ignored; reloading only restarts indexing and clears the adapter.
		this.reset();
	}
	
	public final void reset() {
		this.itemIndex = 0;
		this.adapter.reset();
	}

	@Override
	public final boolean isDataChanged() {
		return this.hasMore;
	}

	@Override
	public final void start() {
		this.adapter.init();
	}

	@Override
	public final void destroy() {
		this.adapter.release();
		// The container is found through parentView, so after setParentView the new view must
		// contain musicListViewScrollViewParent.
		ViewGroup svcontainer = (ViewGroup)this.parentView.findViewById(R.id.musicListViewScrollViewParent);
		svcontainer.removeAllViews();
	}

	@Override
	public final void preConfigChange() {
		Log.i(tag, "preConfigChanged");
		ViewGroup svcontainer = (ViewGroup)this.parentView.findViewById(R.id.musicListViewScrollViewParent);
		svcontainer.removeAllViews();
	}

	@Override
	public final void postConfigChange() {
		Log.i(tag, "postConfigChanged");
		ViewGroup svcontainer = (ViewGroup)this.parentView.findViewById(R.id.musicListViewScrollViewParent);
		// Re-adds the container that preConfigChange removed; adding it while it still has a
		// parent makes Android throw IllegalStateException.
		svcontainer.addView(listContainer);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public final void setLabelVisible(boolean visible) {}
}

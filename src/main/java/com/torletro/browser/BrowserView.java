/*
 * Hosts a media browser page whose content view switches between grid, list, group and detail
 * layouts. String calls arrive through JavaScript interface methods, and each one posts its work
 * to the UI thread. setViewType builds the requested view, wires its click, data and selection
 * bridges, and publishes it as currentView under viewLock. Publishing wakes the background waiter
 * in showContentBrowser, which reveals the view once it has data. activate and deactivate build
 * and tear down views, bitmaps, receivers, overlays and the shared ad banner. The goto methods
 * switch the process-wide media source, which picks the watermark and the upload, download, sync
 * and delete actions behind the bottom-bar listeners.
 */
package com.torletro.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.ads.AdBannerController;
import com.torletro.ads.RefCountedBitmap;
import com.torletro.callback.AsyncCallback;
import com.torletro.callback.DownloadListener;
import com.torletro.media.MediaSource;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.huf4android.NetworkMediaBridge;
import com.torletro.layout.MediaLocationPanel;
import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.NavigationHost;
import com.torletro.layout.PageType;
import com.torletro.layout.PhotoBrowserPage;
import com.torletro.layout.VideoBrowserLayout;
import com.torletro.layout.ViewLayoutManager;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.mediagrid.MediaItem;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadType;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.upload.UploadManager;
import com.torletro.spark.upload.UploadMode;
import com.torletro.widget.ActionListener;
import com.torletro.widget.BottomBar;
import com.torletro.widget.ControlBarCallback;
import com.torletro.widget.DialogController;
import com.torletro.widget.MusicPlayerWidget;
import com.torletro.widget.TriggerListener;
import com.torletro.widget.TutorialOverlay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Abstract base for the concrete browser pages; the download listener tells music, video and photo
 * pages apart with instanceof checks on this instance.
 */
public abstract class BrowserView extends BrowserPanel implements NavigationHost
{
    /**
     * Static, so the selected source is shared by every instance and survives deactivation; only
     * the goto methods change it, and release puts it back to Local.
     */
    private static MediaSource mediaSource = MediaSource.Local;
    /**
     * Reference-counted watermark decoded by updateWatermark; the previous one is released before
     * a new one is decoded, and deactivate releases it as well.
     */
    private RefCountedBitmap watermarkBitmap = null;

    /**
     * Obtains the cloud and download manager instances up front; release later releases and nulls
     * both.
     */
    public BrowserView(HufHost inHufHost, PageType viewType)
    {
        super(inHufHost, viewType);
        cloudClient = CloudManager.getInstance(inHufHost);
        downloadManager = DownloadManager.getInstance();
    }

    /**
     * Passes the current top and bottom bar heights to the grid so it can size itself around them.
     * A bar missing from the layout counts as 0, and nothing happens before the grid or root view
     * exists. loadBackground calls this after replacing the grid background.
     */
    final void resetGridHeight()
    {
        if(gridView == null)
            return;
        View rootView = getRootView();
        if(rootView == null)
            return;
        Log.v(TAG, "resetGridHeight");
        int top = rootView.findViewById(R.id.gl_topbar_view) != null ? rootView.findViewById(R.id.gl_topbar_view).getHeight() : 0;
        int bottom = rootView.findViewById(R.id.gl_bottombar_view) != null ? rootView.findViewById(R.id.gl_bottombar_view).getHeight() : 0;
        gridView.setTopBottomHeight(top, bottom);
    }

    /**
     * Makes viewType the live layout: Grid keeps only the grid view, List and Group keep only the
     * list view, and Detail keeps only the detail panel, destroying views of other kinds first. A
     * view already of the right kind is reused, so calling again with the same type keeps its
     * data.
     */
    protected void setViewType(LayoutType viewType)
    {
        switch (viewType)
        {
            case Grid:
            {
                if (listView != null) {
                    listView.destroy();
                    listView = null;
                }
                if (detailView != null) {
                    detailView.destroy();
                    detailView = null;
                }
            	if(gridView == null)
            	{
                    Log.i(TAG, "initGridView ");
                    gridView = new MediaBrowserView(mHufHost, getRootView().findViewById(R.id.browserGridView), new PreloadBridge(this));
            	}
            } break;
            case List:
            case Group: {
                if (gridView != null) {
                    gridView.destroy();
                    gridView = null;
                }
                // List and Group share one MusicListView, but switching between them rebuilds it;
                // for example, going from Group to List destroys the old list so a new one is made
                // below.
                if (viewType != this.viewType && listView != null) {
                	listView.destroy();
                	listView = null;
                }
                if (detailView != null) {
                    detailView.destroy();
                    detailView = null;
                }
                Log.i(TAG, "initListView");
                ViewGroup browserListView = (ViewGroup) getRootView().findViewById(R.id.browserListView);
                // The list container may be absent from the current layout, in which case listView
                // stays null.
                if(browserListView != null && listView == null)
                	listView = new MusicListView(mHufHost, browserListView);
            } break;
            case Detail: {
                if (gridView != null) {
                    gridView.destroy();
                    gridView = null;
                }
                if (listView != null) {
                	listView.destroy();
                	listView = null;
                }

                Log.v(TAG, "initDetailView");
                ViewGroup browserListView = (ViewGroup) getRootView().findViewById(R.id.browserListView);
                if(browserListView != null && detailView == null)
                    detailView = new MusicListPanel(mHufHost, browserListView, mediaSource);
            } break;
        }
        this.viewType = viewType;
        // currentView is swapped under viewLock, and notify wakes the showContentBrowser thread,
        // which may be blocked waiting on the previous view, so it re-checks the new one.
        synchronized(viewLock)
        {
        	currentView = viewType == LayoutType.Grid ? gridView : (viewType == LayoutType.Detail ? detailView : listView);
            viewLock.notify();
        }

        currentView.setLabelVisible(mHufHost.getHufPalCore().needsBrowseHighlight());
        // Click listeners are cleared on every surviving view and then set only on the current
        // one, so taps reach ItemClickRelay from a single view.
        if(listView != null)
            listView.setClickListener((RowClickListener) null); 
        if(gridView != null)
            gridView.setClickListener((RowClickListener) null); 
        if(detailView != null)
            detailView.setClickListener((RowClickListener) null);
        
        if (null != currentView) {
            currentView.setClickListener(new ItemClickRelay(this));
            currentView.setDataRequestHandler(new ItemDataBridge(this));
            currentView.setSelectionListener(new SelectionBridge(this));
        }
        
        // The list container also hosts the detail panel, so it is shown for every type but Grid,
        // and the grid container only for Grid.
        View contentBrowser = getRootView().findViewById(R.id.browserListView);
        View gridbrowser = getRootView().findViewById(R.id.browserGridView);
        boolean showList = this.viewType != LayoutType.Grid;
        Log.i(TAG, "switchBrowserView: showList: " + showList);
        if(contentBrowser != null)
        	contentBrowser.setVisibility(showList ? View.VISIBLE : View.GONE);
        if(gridbrowser != null)
        	gridbrowser.setVisibility(showList ? View.GONE : View.VISIBLE);
        
        // start runs only while the view reports no changed data, so a reused view that already
        // holds data is not started again.
        if(!currentView.isDataChanged())
        	currentView.start();

        // Non-grid layouts on the local source show the ad directly; otherwise the decision goes
        // through onBottomBarEvent with the bar's current state.
        if (this.viewType != LayoutType.Grid && mediaSource == MediaSource.Local) {
            bottomBarController.showAd(true);
        } else {
            onBottomBarEvent(isBottomBarActive(), getBottomBarStyle());
        }
    }

    /**
     * Reveals the current view once it has data without blocking the caller. A new thread waits on
     * viewLock until currentView reports changed data, then posts the reveal to the UI thread. The
     * wait ends early, with nothing shown, if currentView becomes null, as deactivate sets it and
     * notifies.
     */
    final void showContentBrowser()
    {
        if(currentView != null)
        	new Thread(new Runnable()
        	{
				@Override
				public void run()
				{
					// The loop re-tests both conditions after every wake-up, because notify is
					// also sent when the view is swapped or destroyed, not only when data arrives.
					while(true)
	        		{
	        			synchronized(viewLock)
	        			{
	        				if(currentView == null)
	        					return;
		        			if(currentView.isDataChanged())
		        				break;
		        			try
		        			{
		        				Log.i(TAG, "showContentBrowserView but wait...");
		        				viewLock.wait();
		        			}
		        			catch(InterruptedException e)
		        			{
		        				Log.e(TAG, "showContentBrowserView but InterruptedException");
		        			}
	        			}
	        		}
	        		HufHost.runOnUiThread(mHufHost, new Runnable()
	        		{
	        			@Override
	        			public void run()
	        			{
	        				// Re-checked on the UI thread because a text message may have been
	        				// shown, or the view torn down, while the thread was waiting.
	        				if(!textViewShown && currentView != null)
	        				{
	        					Log.v(TAG, "showContentBrowserView");
	        					currentView.toggleView(true);
	        					View rootView = getRootView();
	        					if(rootView != null)
	        						rootView.findViewById(R.id.browserTextViewRoot).setVisibility(View.GONE);
	        				}
	        			}
	        		});
				}
        	}).start();
    }

    /**
     * Applies the head and body backgrounds when the page has a background drawable, hiding the
     * head when its drawable id is not positive. It then moves the cached message TextView into
     * browserTextViewLayout.
     */
    private void resetTextViewLayout()
    {
        View rootView = getRootView();
        if(rootView == null)
            return;
        if(getBGDrawable() > 0)
        {
	        View head = rootView.findViewById(R.id.browserTextViewHeadBG);
	        View body = rootView.findViewById(R.id.browserTextViewBodyBG);
	        int headBGDrawable = getHeadBGDrawable();
	        applyBackground(head, headBGDrawable);
	        if (headBGDrawable > 0)
	            head.setVisibility(View.VISIBLE);
	        else
	            head.setVisibility(View.GONE);
	        applyBackground(body, getBGDrawable());
        }
        // The TextView is looked up once and cached; if it is not in the layout, the method stops
        // before the move.
        if(textView == null)
        {
	        textView = (TextView) rootView.findViewById(R.id.browserTextView);
	        if(textView == null)
	            return;
        }
        // A view can have only one parent, so it is detached from any old one before being added;
        // removeAllViews clears the target layout first so that it holds just this TextView.
        ViewGroup textViewParent = (ViewGroup)textView.getParent();
        if(textViewParent != null)
        	textViewParent.removeView(textView);
        ViewGroup textViewLayout = (ViewGroup)rootView.findViewById(R.id.browserTextViewLayout);
        textViewLayout.removeAllViews();
        textViewLayout.addView(textView);
    }

    /**
     * JavaScript interface methods run on a bridge thread, so the work is posted to the UI thread
     * and currentView is checked there. id must be a decimal integer; otherwise Integer.parseInt
     * throws inside the posted task.
     */
    @JavascriptInterface
    public void replaceData(final String id, final String type, final String title, final String mimeType)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            @Override
            public void run()
            {
                if(currentView != null)
                {
                    Log.i(TAG, "replaceData: " + id + " " + type + " " + mimeType);
                    currentView.replaceData(Integer.parseInt(id), type, title, mimeType);
                }
            }
        });
    }

    @JavascriptInterface
    public void setType(final String inType)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
			@Override
			public void run()
			{
				if(currentView != null)
				{
			        Log.i(TAG, "setType: " + inType);
					mediaType = inType;
					currentView.setType(inType);
				}
			}
        });
    }

    @JavascriptInterface
    public void setCaptionType(final String inCaptionType)
    {
    	HufHost.runOnUiThread(mHufHost, new Runnable()
    	{
			@Override
			public void run()
			{
				if(currentView != null)
				{
					Log.i(TAG, "setCaptionType: " + inCaptionType);
					CaptionType captionType = CaptionType.Unknown;
					// Matching ignores case by upper-casing with the English locale; for example,
					// "album" gives Album, and any other text, including an empty string, leaves
					// Unknown.
					if (inCaptionType.toUpperCase(Locale.ENGLISH).compareTo("ARTIST") == 0)
						captionType = CaptionType.Artist;
					else if (inCaptionType.toUpperCase(Locale.ENGLISH).compareTo("ALBUM") == 0)
						captionType = CaptionType.Album;
					else if (inCaptionType.toUpperCase(Locale.ENGLISH).compareTo("TITLE") == 0)
						captionType = CaptionType.Title;

					currentView.setCaptionType(captionType);
				}
			}
    	});
    }

    /**
     * A null textType hides the message and, outside the grid layout, restarts showContentBrowser.
     * Any other value shows the message root and hides the content view. Known keys choose a
     * string resource, and Preparing_media_files appends tailText when given; an unknown key keeps
     * whatever text was set before.
     */
    @JavascriptInterface
    public void showTextView(final String textType, final String tailText)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "showTextView: type:" + textType + " tailText:"+tailText);
                if (textType == null) {
                    // Clearing the flag lets the pending reveal in showContentBrowser show the
                    // content again.
                    textViewShown = false;
                    if(viewType != LayoutType.Grid) {
                        showContentBrowser();
                    }
                }
                else {
                    textViewShown = true;
                    if(textType.compareTo("there_are_no_media_items") == 0)
                        textView.setText(R.string.There_are_no_media_items);
                    else if(textType.compareTo("Preparing_media_files") == 0)
                    {
                        if(tailText != null)
                            textView.setText(getRootView().getResources().getString(R.string.Preparing_media_files) + tailText);
                        else
                            textView.setText(R.string.Preparing_media_files);
                    }
                    else if(textType.compareTo("Discovering_DMS") == 0)
                        textView.setText(R.string.Discovering_DMS);
                    else if(textType.compareTo("There_are_no_playlists") == 0)
                        textView.setText(R.string.There_are_no_playlists);
                    getRootView().findViewById(R.id.browserTextViewRoot).setVisibility(View.VISIBLE);
                    if(currentView != null)
                    	currentView.toggleView(false);
                }
            }
        });
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so any other text, or null,
     * selects Normal mode.
     */
    @JavascriptInterface
    public void toggleEditMode(final String toggleEnable)
    {
    	HufHost.runOnUiThread(mHufHost, new Runnable()
    	{
			@Override
			public void run()
			{
				if(currentView != null)
	                currentView.setViewMode(Boolean.parseBoolean(toggleEnable) ? ViewMode.Edit : ViewMode.Normal);
			}
    	});
    }

    /**
     * dir is parsed with Integer.valueOf and deleteAll with Boolean.parseBoolean before the view
     * reloads.
     */
    @JavascriptInterface
    public void reloadBrowser(final String dir, final String deleteAll)
    {
    	HufHost.runOnUiThread(mHufHost, new Runnable()
    	{
			@Override
			public void run()
			{
				if(currentView != null)
				{
			        Log.i(TAG, "reloadBrowser " + dir);
					currentView.reload(Integer.valueOf(dir), Boolean.parseBoolean(deleteAll));
				}
			}
    	});
    }
    
    /**
     * Only the grid view takes this flag; in other layouts the call has no effect.
     */
    @JavascriptInterface
    public void toggleGridNeedsAnimation(final String needsAnimation)
    {
    	HufHost.runOnUiThread(mHufHost, new Runnable()
    	{
			@Override
			public void run()
			{
				if(gridView != null)
					gridView.setDataEnabled(Boolean.parseBoolean(needsAnimation));
			}
    	});
    }

    /**
     * The view that receives data calls: one of the three views below, or null. It is written
     * under viewLock, where the waiter thread reads it.
     */
    MediaBrowser currentView = null;
    /**
     * Starts as Grid and keeps the last chosen layout across deactivate, so activate rebuilds the
     * same layout.
     */
    protected LayoutType viewType = LayoutType.Grid;
    /**
     * Monitor guarding currentView changes, used to wake the showContentBrowser waiter.
     */
    Object viewLock = new Object();
    MediaBrowserView gridView = null;
    MusicListView listView = null;
    MusicListPanel detailView = null;
    /**
     * When true, a message is showing, and showContentBrowser does not reveal the content view.
     */
    boolean textViewShown = false;
    TextView textView = null;
    protected String mediaType  = "";

    /**
     * Converts the string with LayoutType.fromValue and rebuilds the view on the UI thread.
     */
    @JavascriptInterface
    public void setBrowserType(final String inViewType)
    {
    	HufHost.runOnUiThread(mHufHost, new Runnable()
    	{
			@Override
			public void run()
			{
		        Log.v(TAG, "setBrowserType: " + inViewType);
		        LayoutType viewType = LayoutType.fromValue(inViewType);
		        setViewType(viewType);
			}
    	});
    }

    /**
     * Forwards a chunk of data to the current view; the chunk is dropped if no view exists when
     * the task runs.
     */
    @JavascriptInterface
    public void addData(final boolean loadAll, final int index, final String data)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
			@Override
			public void run()
			{
				if(currentView != null)
					currentView.addData(loadAll, index, data);
			}
        });
    }

    /**
     * The total length is passed to the view as its selection limit.
     */
    @JavascriptInterface
    public void setTotalDataLength(final int len)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
			@Override
			public void run()
			{
		        if(currentView != null)
					currentView.setSelectionLimit(len);
			}
        });
    }

    /**
     * index must parse as an int; Boolean.valueOf treats only "true", ignoring case, as checked.
     */
    @JavascriptInterface
    public void setCheckedData(final String index, final String checked)
    {
    	HufHost.runOnUiThread(mHufHost, new Runnable()
    	{
			@Override
			public void run()
			{
				if(currentView != null)
					currentView.setCheckedData(Integer.parseInt(index), Boolean.valueOf(checked).booleanValue());
			}
    	});
    }

    /**
     * Called by the bottom-bar listeners to read the selection; it reads currentView directly on
     * the caller's thread and needs a current view to exist.
     */
    public ArrayList getCheckedData()
    {
        return currentView.getCheckedData();
    }

    /**
     * Takes effect only in the grid layout; list and detail views are left as they are.
     */
    @JavascriptInterface
    public void setDisableLabel(final String isDisable)
    {
    	HufHost.runOnUiThread(mHufHost, new Runnable()
    	{
			@Override
			public void run()
			{
		        if(currentView != null)
		        {
		            Log.i(TAG, "setDisableLabel: " + isDisable);
		            if(viewType == LayoutType.Grid && gridView != null)
		            	gridView.setDisableLabel(Boolean.parseBoolean(isDisable));
		        }
			}
    	});
    }

    /**
     * Outside the grid, marks the playing row in the list view and moves the detail panel to that
     * index; grid layouts ignore the call.
     */
    @JavascriptInterface
    public void setOnPlaying(final String index, final String jsonData)
    {
    	HufHost.runOnUiThread(mHufHost, new Runnable()
    	{
			@Override
			public void run()
			{
		        if(currentView != null)
		        {
		            Log.i(TAG, "setOnPlaying: " + index);
					if(viewType != LayoutType.Grid)
					{
						if(listView != null)
							listView.setOnPlaying(Integer.parseInt(index), jsonData);
						if(detailView != null)
							detailView.setPosition(Integer.parseInt(index));
					}
		        }
			}
    	});
    }
 
    /**
     * Same routing as setOnPlaying, but calls the list and detail methods that update the position
     * without notifying.
     */
    @JavascriptInterface
    public void setOnPlayingWithoutNotify(final String index, final String jsonData)
    {
    	HufHost.runOnUiThread(mHufHost, new Runnable()
    	{
			@Override
			public void run()
			{
		        if(currentView != null)
		        {
		            Log.i(TAG, "setOnPlaying: " + index);
					if(viewType != LayoutType.Grid)
					{
						if(listView != null)
							listView.setOnPlayingWithoutNotify(Integer.parseInt(index), jsonData);
						if(detailView != null)
							detailView.updatePosition(Integer.parseInt(index));
					}
		        }
			}
    	});
    }

    /**
     * Clears list and detail data; the grid view is not reset here.
     */
    @JavascriptInterface
    public void resetData()
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
			@Override
			public void run()
			{
				if(listView != null)
					listView.resetData();
				if(detailView != null)
					detailView.reset();
			}
        });
    }
    
    /**
     * Before a configuration change, lets the view save its state, leaves edit mode and detaches
     * the ad banner from the old root; postConfigChanged reattaches the view afterwards.
     */
    @Override
    public void preConfigChanged()
    {
        super.preConfigChanged();
        if(currentView != null)
        {
        	Log.v(TAG, "preConfigChanged");
        	currentView.preConfigChange();
        	// Called on this thread, this posts the switch back to Normal mode to the UI thread.
        	toggleEditMode("false");
            bottomBarController.detachFromParent(getRootView());
        }
    }

    /**
     * Returns early unless the host and its core exist. Views are rebuilt with the stored viewType
     * because deactivate drops them; the watermark and text layout are set up first.
     */
    @Override
    public void activate()
    {
        super.activate();
        if(mHufHost == null)
        	return;
        HufPalCore core = mHufHost.getHufPalCore();
        if(core == null)
        	return;
        updateWatermark();
        resetTextViewLayout();
        setViewType(viewType);

    	if(bottomBar != null)
    		bottomBar.setCloudListener(deleteListener);
    	if(bottomBar != null)
    		bottomBar.setSaveListener(downloadListener);
    	
        MusicPlayerWidget widget = MusicPlayerWidget.getInstance(mHufHost);
        if(widget != null)
        	widget.attachView(getRootView());
        // The ringer receiver is registered at most once per activation; deactivate unregisters it
        // and clears the field, so the next activate registers a new one. Each ringer change asks
        // the JavaScript player controller to refresh its volume.
        if(ringerModeReceiver == null)
        {
        	ringerModeReceiver = new BroadcastReceiver()
        	{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.updateMusicPlayerVolume", null);
				}
        	};
        	mHufHost.regRingerModeChangedReceiver(ringerModeReceiver);
        }

        // The tutorial overlay is used only when cloud or DMC support is enabled; an existing
        // overlay is re-attached to the new root instead of being shown again.
        if (core.isEnableCLCloud() || core.isEnabledDMC()) {
            if (tutorialOverlay == null) {
                tutorialOverlay = TutorialOverlay.show(mHufHost, (RelativeLayout) getRootView());
            } else {
                tutorialOverlay.overlayToRoot((RelativeLayout) getRootView());
            }
        }

        // The ad banner is shared by all instances, so each activation attaches it to this page's
        // root.
        bottomBarController.attachToParent(getRootView());
        bottomBarController.bindAdView(null, App.getInteger(R.integer.AD_HIDDEN_MINUTES_DURATION));
    }

    /**
     * Re-parents the current view into the container for the present layout, then restarts the
     * reveal thread and shows the ad.
     */
    @Override
    public void postConfigChanged()
    {
        super.postConfigChanged();
        if(currentView != null)
        {
	    	Log.v(TAG, "postConfigChanged");
	    	ViewGroup viewGroup = viewType == LayoutType.Grid ? (ViewGroup) getRootView().findViewById(R.id.browserGridView) : (ViewGroup) getRootView().findViewById(R.id.browserListView);
	    	currentView.setParentView(viewGroup);
	    	currentView.postConfigChange();
        	showContentBrowser();
            bottomBarController.showAd(false);
        }
    }

    /**
     * Stops pending thumbnail downloads, then destroys the current view under viewLock and
     * notifies, so a waiting showContentBrowser thread sees null and exits.
     */
    @Override
    public void deactivate()
    {
        super.deactivate();
        downloadManager.cancelTasks(DownloadMode.THUMBNAIL);
        synchronized(viewLock)
        {
        	if(currentView != null)
        	{
                currentView.destroy();
                currentView = null;
                viewLock.notify();
        	}
        }
        // setViewType leaves at most one of these alive, the same one as currentView, so they are
        // only dropped here; activate builds new ones.
        gridView = null;
        listView = null;
        detailView = null;

        // Bitmaps are released here; loadBackground and updateWatermark decode new ones on the
        // next activation.
        if(backgroundBitmap != null)
        {
            backgroundBitmap.release();
            backgroundBitmap = null;
        }
        if(watermarkBitmap != null)
        {
            watermarkBitmap.release();
            watermarkBitmap = null;
        }
        // The message text is cleared and its root shown, so the next activation starts with the
        // content hidden until data arrives.
        View viewRoot = getRootView();
        if(viewRoot != null)
        {
        	((TextView)viewRoot.findViewById(R.id.browserTextView)).setText("");
        	viewRoot.findViewById(R.id.browserTextViewRoot).setVisibility(View.VISIBLE);
        }
        bottomBarController.hideAd(true);

        if(tutorialOverlay != null)
        {
            tutorialOverlay.dismiss();
            tutorialOverlay = null;
        }

    	setMusicControlBarVisible("false");
    	ringerModeReceiver = null;
    	mHufHost.unregRingerModeChangedReceiver();
    }

    /**
     * Pauses grid work and the ad banner; onResume restarts both.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if(gridView != null)
            gridView.pause();
        bottomBarController.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(gridView != null)
            gridView.resume();
        bottomBarController.resume();
    }

    private RefCountedBitmap backgroundBitmap = null;

    /**
     * On a configuration change the text layout is kept; otherwise it is rebuilt. With a grid
     * view, the old background is released before a new one is decoded from getBGDrawable, then
     * the watermark and bar heights are reapplied.
     */
    @Override
    public void loadBackground(boolean configChange)
    {
    	Log.v(TAG, "loadBackground: isRotating = " + configChange);
        super.loadBackground(configChange);

        if(!configChange)
            resetTextViewLayout();

        if(gridView != null)
        {
        	Log.v(TAG, "resetGridBackground");
            if(backgroundBitmap != null)
                backgroundBitmap.release();
            backgroundBitmap = new RefCountedBitmap(BitmapFactory.decodeResource(mHufHost.getResources(), getBGDrawable()));
            gridView.setBackground(backgroundBitmap);
            updateGridWatermark();
            resetGridHeight();
        }
    }
    
    /**
     * Marks the current media source in the side panel, if the layout manager has one.
     */
    private void updateSidePanelHighlight()
    {
        ViewLayoutManager manager = getLayoutManager();
        if(manager == null)
            return;
        MediaLocationPanel sidePanel = (MediaLocationPanel) manager.getController(PageType.SidePanel);
        if(sidePanel != null)
            sidePanel.setHighlightMediaLocation(mediaSource);
    }

    /**
     * Each goto method sets the shared source, clears the bottom bar's selected id, refreshes the
     * watermark and title icon, and updates the side panel; only the Local and home media methods
     * also switch the top bar.
     */
    @Override
    public void gotoLocalDevice()
    {
        mediaSource = MediaSource.Local;
        BottomBar.resetSelectedViewId();
        updateWatermark();
        topBar.showLocal();
        updateSidePanelHighlight();
    }

    @Override
    public void gotoCLCloud()
    {
        mediaSource = MediaSource.CL_Cloud;
        updateWatermark();
        BottomBar.resetSelectedViewId();
        updateSidePanelHighlight();
    }

    @Override
    public void gotoHomeMedia()
    {
        mediaSource = MediaSource.DLNA_DMS;
        BottomBar.resetSelectedViewId();
        updateWatermark();
        topBar.showHome();
        updateSidePanelHighlight();
    }
    
    /**
     * Cloud sources sync changes first; the top bar content is refreshed for every source.
     */
    @Override
    public void doRefresh()
    {
    	if(mediaSource == MediaSource.CL_Cloud)
            cloudClient.syncChanges();
        topBar.refreshContent();
    }

    @Override
    public void changeArrow(boolean up)
    {
    	if(topBar != null)
    		topBar.setSidePanelOpen(up);
    }

    /**
     * Releases and nulls the cloud and download managers and resets the shared source to Local, so
     * a later page starts on the local device.
     */
    @Override
    public void release()
    {
        super.release();
        if(cloudClient != null)
        {
            cloudClient.release();
            cloudClient = null;
        }
        if(downloadManager != null)
        {
            downloadManager.release();
            downloadManager = null;
        }
        mediaSource = MediaSource.Local;
        bottomBarController.detachFromParent(getRootView());
    }

    /**
     * Concrete pages pass their upload trigger here; it is ignored when the bottom bar does not
     * exist.
     */
    protected final void registerListener(TriggerListener uploadListener)
    {
    	if(bottomBar != null)
    		bottomBar.setUploadListener(uploadListener);
    }

    public final MediaSource getMediaSource()
    {
        return mediaSource;
    }

    /**
     * Returns an empty string when no source is set.
     */
    public final String getMediaSourceName()
    {
        return mediaSource == null ? "" : mediaSource.getName();
    }

    private void updateGridWatermark()
    {
        if(gridView != null)
        	gridView.setWaterMark(watermarkBitmap);
    }

    /**
     * Picks the title icon and watermark drawable for the current source and replaces
     * watermarkBitmap. It scales a copy into the text view's watermark image and hands the
     * unscaled bitmap to the grid. If no case matches, drawableId stays -1 and no watermark bitmap
     * is made.
     */
    private void updateWatermark()
    {
        int drawableId = -1;
        switch (mediaSource)
        {
            case DLNA_DMS:
                topBar.setTitleIcon(R.drawable.homemedia_title);
                drawableId = R.drawable.watermark_media;
                break;
            case CL_Cloud:
                topBar.setTitleIcon(R.drawable.cloud_title);
                drawableId = R.drawable.watermark_cloud;
                break;
            case Local:
                topBar.setTitleIcon(R.drawable.mydevice_title);
                drawableId = R.drawable.watermark_device;
                break;
        }

        if(watermarkBitmap != null)
        {
            watermarkBitmap.release();
            watermarkBitmap = null;
        }

        if(drawableId > 0)
            watermarkBitmap = new RefCountedBitmap(BitmapFactory.decodeResource(mHufHost.getResources(), drawableId));

        ImageView imageViewWatermark = (ImageView) (getRootView().findViewById(R.id.imageViewWatermark));
        if(imageViewWatermark != null && watermarkBitmap != null)
        {
        	Display display = mHufHost.getWindowManager().getDefaultDisplay();
        	int width = display.getWidth();
        	int height = display.getHeight();
        	// The target size is half the shorter screen side; for example, a 1280 by 720 display
        	// gives 360.
        	int sizeWaterMark = (width > height ? height : width) / 2;
        	Log.d(TAG, "resetWatermarkForTextView: sizeWaterMrak = " + sizeWaterMark);

        	Bitmap src_bmp = watermarkBitmap.acquire();
        	int bmpwidth = src_bmp.getWidth();
        	int bmpheight = src_bmp.getHeight();
        	Log.d(TAG, "bmpWidth = " + bmpwidth + ", bmpHeight = " + bmpheight);
        	Matrix matrix = new Matrix();
    		// Both axes use the height ratio, so the height becomes the target and the aspect
    		// ratio is kept; a 180 by 240 bitmap with target 360 scales by 1.5 to 270 by 360.
    		matrix.postScale((float)sizeWaterMark / bmpheight, (float)sizeWaterMark / bmpheight);
    		Bitmap result_bmp = Bitmap.createBitmap(src_bmp, 0, 0, bmpwidth, bmpheight, matrix, true);
        	imageViewWatermark.setImageBitmap(result_bmp);
        }
        updateGridWatermark();
    }

    /**
     * Boolean.parseBoolean turns the string into the control-bar flag; deactivate passes "false".
     */
    public void setMusicControlBarVisible(String visible)
    {
        MusicPlayerWidget widget = MusicPlayerWidget.getInstance(mHufHost);
        if(widget != null)
        	widget.setControlBarVisible(Boolean.parseBoolean(visible));
    }

    /**
     * Static, so one ad banner controller is shared across all browser pages.
     */
    private static final AdBannerController bottomBarController = new AdBannerController();
    private TutorialOverlay tutorialOverlay = null;

    /**
     * Decides the ad only for a visible bar on the local source; every other case hides it. On the
     * local source, an empty style throws IllegalArgumentException, a context-menu style hides the
     * ad, and the photo group bar, or the music bar outside the grid, shows it. For example,
     * BottomBarMusic in Grid hides the ad.
     */
    @Override
    protected final void onBottomBarEvent(boolean visible, String barStyle) {
        if (visible && mediaSource == MediaSource.Local) {
            if (TextUtils.isEmpty(barStyle)) {
                throw new IllegalArgumentException();
            } else if (barStyle.contains("ContextMenu")) {
                bottomBarController.hideAd(true);
            } else if ("BottomBarPhotoGroup".equals(barStyle) || ("BottomBarMusic".equals(barStyle) && viewType != LayoutType.Grid)) {
                bottomBarController.showAd(true);
            } else {
                bottomBarController.hideAd(true);
            }
        } else {
            bottomBarController.hideAd(true);
        }
    }

    private BroadcastReceiver ringerModeReceiver = null;


    /**
     * Uploads the current selection to the cloud. It checks for a selection and a network, then
     * asks whether the user is signed in, uploading at once on success or after sign-in on
     * failure.
     */
    protected TriggerListener uploadListener = new TriggerListener() {
        // Snapshot of the selection taken in onTrigger and reused by the callbacks, which may run
        // later.
        ArrayList checkedItems;
        
        // Returns true, after showing a select-media dialog, when the snapshot is null or empty.
        final boolean reportEmptySelection()
        {
        	boolean result = checkedItems == null || checkedItems.size() <= 0;
            if(result && mHufHost != null)
            {
    			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
    			if(ctrl != null)
    				ctrl.showBlockDialog(R.string.Please_select_a_media);
            }
            return result;
        }
        
    	@Override
        public final void onTrigger()
        {
    		checkedItems = getCheckedData();
        	
            if (reportEmptySelection())
                return;

            if (!NetworkMediaBridge.isNetworkAvailable(mHufHost))
            {
            	if(mHufHost != null)
            	{
        			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
        			if(ctrl != null)
        				ctrl.showBlockDialog(R.string.Cannot_connect_to_CL_Drive);
            	}
                return;
            }

            // Both outcomes of the sign-in check end in an upload of the same snapshot, either
            // directly or through the post-sign-in worker.
            cloudClient.isSignedIn(false, new AsyncCallback() {
				@Override
				public void onFailure(Object p)
				{
                    // A non-null failure value is cast to CloudException; an API_UNSUPPORTED code
                    // shows a warning and stops, while any other failure starts sign-in.
                    boolean apiDeprecated = p != null && ((CloudException) p).errorCode == ErrorCode.API_UNSUPPORTED;
					if (apiDeprecated) {
						if (mHufHost != null) {
							DialogController ctrl = (DialogController) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
							if (ctrl != null)
								ctrl.showBlockDialog(R.string.Warning_cloud_api_deprecated);
						}
						return;
                    }

					ViewLayoutManager viewLayoutManager = getLayoutManager();
					if (viewLayoutManager != null) {
						// The worker is registered before signIn starts. It re-checks the
						// selection, then opens the progress dialog with the item count, uploads
						// and resets the bottom bar.
						viewLayoutManager.setPostSignInWorker(new Runnable() {
							@Override
							public void run() {
								if (reportEmptySelection())
									return;

								ViewLayoutManager viewLayoutManager = getLayoutManager();
								if (viewLayoutManager != null)
									viewLayoutManager.popUploadProgressDialog(checkedItems.size(), 0);

								UploadManager.getInstance(mHufHost).uploadFiles(checkedItems, UploadMode.MANUAL, new AsyncCallback() {

									@Override
									public void onFailure(Object param)
									{
									}

									@Override
									public void onSuccess(Object param)
									{
									}
								});
								resetBottomBar();
							}
						});
					}
					cloudClient.signIn(mHufHost);
				}

				@Override
				public void onSuccess(Object p)
				{
					if (reportEmptySelection())
						return;

					ViewLayoutManager viewLayoutManager = getLayoutManager();
					if (viewLayoutManager != null)
						viewLayoutManager.popUploadProgressDialog(checkedItems.size(), 0);
                    
                	// The callbacks are empty, so the progress dialog opened above is the only
                	// feedback here; the bottom bar is reset right after the upload starts.
                	UploadManager.getInstance(mHufHost).uploadFiles(checkedItems, UploadMode.MANUAL, new AsyncCallback(){

						@Override
						public void onFailure(Object param)
						{
						}

						@Override
						public void onSuccess(Object param)
						{
						}});
                	resetBottomBar();
				}
            });
        }
    };

    protected CloudManager cloudClient;
    protected DownloadManager downloadManager;

    /**
     * Saves the selection locally. It opens a progress dialog sized to the selection, picks the
     * media type from this page's class, and starts a manual download matching the source. An
     * empty selection shows a select-media dialog instead.
     */
    private ActionListener downloadListener  = new ActionListener()
    {
		@Override
		public void onAction()
		{
			ArrayList checkedItems = getCheckedData();
			if (checkedItems != null && checkedItems.size() > 0)
            {
                ViewLayoutManager viewLayoutManager = getLayoutManager();
                if (viewLayoutManager != null)
                    viewLayoutManager.popDownloadProgressDialog(checkedItems.size(), 0);

                DownloadType type = DownloadType.UNKNOWN;
                
                // Pages that are none of the three keep DownloadType.UNKNOWN.
                if (BrowserView.this instanceof MusicBrowserController)
                    type = DownloadType.MUSIC;
                else if (BrowserView.this instanceof VideoBrowserLayout)
                    type = DownloadType.VIDEO;
                else if (BrowserView.this instanceof PhotoBrowserPage)
                    type = DownloadType.IMAGE;
                
                // DLNA items go through downloadItems with the media type, and cloud items through
                // downloadCloudFiles.
                switch (mediaSource)
                {
                    case DLNA_DMS:
                    	downloadManager.downloadItems(checkedItems, type, DownloadMode.MANUAL, new AsyncCallback(){
							@Override
							public void onFailure(Object param)
							{
							}

							@Override
							public void onSuccess(Object param)
							{
							}
                    	});
                        break;
                    case CL_Cloud:
                    	downloadManager.downloadCloudFiles(checkedItems, DownloadMode.MANUAL, new AsyncCallback(){
							@Override
							public void onFailure(Object param)
							{
							}

							@Override
							public void onSuccess(Object param)
							{
							}
                    	});
                        break;
                    default:
                        break;
                }
                resetBottomBar();
			}
			else
			{
	        	if(mHufHost != null)
	        	{
	    			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
	    			if(ctrl != null)
	    				ctrl.showBlockDialog(R.string.Please_select_a_media);
	        	}
			}
		}
    };

    static final String TAG = BrowserView.class.getSimpleName();

    /**
     * Bottom-bar callbacks for cloud items: onShow downloads each selected playlist, onHide marks
     * each for syncing, and onReset deletes the selected files after confirmation. Each reads the
     * selection afresh and shows a dialog when it is empty.
     */
    private ControlBarCallback deleteListener = new ControlBarCallback()
    {
		@Override
        public final void onShow()
        {
			if(mHufHost == null)
				return;
        	ArrayList checkedPlaylists = getCheckedData();
            if (checkedPlaylists != null && checkedPlaylists.size() > 0)
            {
                Log.v(TAG, "Number of cloud playlists selected to download: " + checkedPlaylists.size());
                ViewLayoutManager layoutManager = getLayoutManager();
                if (layoutManager != null)
                    layoutManager.popDownloadProgressDialog(0, 0);


                // Each checked item is cast to MediaItem. Its stripped filePath is used as the
                // playlist identifier.
                for (Object object : checkedPlaylists)
                {
                    MediaItem item = (MediaItem) object;
                    cloudClient.downloadPlaylist(stripCloudPrefix(item.filePath));
                }
                resetBottomBar();
            }
            else
            {
	        	if(mHufHost != null)
	        	{
	    			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
	    			if(ctrl != null)
	    				ctrl.showBlockDialog(R.string.Please_select_a_playlist);
	        	}
            }
        }
        
        @Override
        public final void onHide()
        {
        	ArrayList checkedPlaylists = getCheckedData();
            if (checkedPlaylists != null && checkedPlaylists.size() > 0)
            {
                Log.v(TAG, "Number of cloud playlists selected to sync: " + checkedPlaylists.size());
                for (Object object : checkedPlaylists)
                {
                    MediaItem item = (MediaItem) object;
                    // Each playlist is marked SYNCING by its stripped path.
                    cloudClient.syncPlaylist(stripCloudPrefix(item.filePath), SyncState.SYNCING);
                }
                resetBottomBar();
            }
            else
            {
	        	if(mHufHost != null)
	        	{
	    			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
	    			if(ctrl != null)
	    				ctrl.showBlockDialog(R.string.Please_select_a_playlist);
	        	}
            }
        }

        private String stripCloudPrefix(String url)
        {
            if (!TextUtils.isEmpty(url) && url.startsWith("http-cld://"))
                url = url.substring(11);
            return url;
        }

        @Override
        public final void onReset()
        {
        	final ArrayList checkedPlaylists = getCheckedData();
            if (checkedPlaylists != null && checkedPlaylists.size() > 0)
            {
                // The network is checked before the confirmation dialog, so no dialog appears
                // while offline.
                if(!NetworkMediaBridge.isNetworkAvailable(mHufHost))
                {
                	if(mHufHost != null)
                	{
            			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
            			if(ctrl != null)
            				ctrl.showBlockDialog(R.string.Cannot_connect_to_CL_Drive);
                	}
                    return;
                }

                // One selected item picks the singular message; more items pick the plural.
                int msgID = checkedPlaylists.size() == 1 ? R.string.Are_you_sure_you_want_to_delete_this_file_ : R.string.Are_you_sure_you_want_to_delete_these_files_;
                
            	if(mHufHost != null)
            	{
        			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
        			if(ctrl != null)
        				ctrl.showConfirmDialog(msgID, new View.OnClickListener()
        				{
							@Override
							public void onClick(View v)
							{
					            Log.v(TAG, "Number of cloud files selected to delete: " + checkedPlaylists.size());
					            // count is the selection size and serves as the denominator for
					            // progress.
					            final int count = checkedPlaylists.size();
					            final ViewLayoutManager viewLayoutManager = getLayoutManager();
					            if (viewLayoutManager != null)
					                viewLayoutManager.popDeleteProgressDialog(count, 0);

					            // The set drops duplicate paths; null items and empty paths are
					            // skipped, and the cloud prefix is removed as in stripCloudPrefix.
					            HashSet<String> targets = new HashSet<String>();
					            for (Object object : checkedPlaylists)
					            {
					                MediaItem item = (MediaItem) object;
					                if (item != null)
					                {
					                    if (!TextUtils.isEmpty(item.filePath))
					                    {
					                        String url = item.filePath;
					                        if (url.startsWith("http-cld://"))
					                            url = url.substring(11);
					                        targets.add(url);
					                    }
					                }
					            }
					            cloudClient.deleteFiles(targets, new DownloadListener()
					            {
					                @Override
					                public void onFailure(Object param)
					                {
					                    // Both success and failure close the progress dialog and
					                    // refresh the top bar before showing the result.
					                    finishDeleteProgress();
					                    
						            	if(mHufHost != null)
						            	{
						        			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
						        			if(ctrl != null)
						        				ctrl.showBlockDialog(R.string.Delete_Failed_);
						            	}
					                }

					                @Override
					                public void onSuccess(Object param)
					                {
					                    finishDeleteProgress();
					                    
						            	if(mHufHost != null)
						            	{
						        			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
						        			if(ctrl != null)
						        				ctrl.showBlockDialog(R.string.Delete_Success_);
						            	}
					                }

					                @Override
					                public void onProgress(Object param)
					                {
					                    // param is the number deleted so far; for example, 3 of 4
					                    // gives 0.75, then 75 percent.
					                    final int deletedCount = ((Integer) param).intValue();
					                    if (viewLayoutManager != null)
					                    {
					                        double progress = deletedCount * 1.0f / count;
					                        progress *= 100;
					                        viewLayoutManager.popDeleteProgressDialog(count, deletedCount, progress);
					                    }
					                }

					                // Closes the delete dialog if there is a layout manager; the
					                // top bar is refreshed either way.
					                private void finishDeleteProgress()
					                {
					                    if (viewLayoutManager != null)
					                        viewLayoutManager.dismissDeleteProgressDialog();
				                        topBar.refreshContent();
					                }
					            });
					            // The bottom bar resets as soon as deletion starts, not when it
					            // ends.
					            resetBottomBar();
							}
        				}, null);
            	}
            }
            else
            {
	        	if(mHufHost != null)
	        	{
	    			DialogController ctrl = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
	    			if(ctrl != null)
	    				ctrl.showBlockDialog(R.string.Please_select_a_media);
	        	}
            }
        }
    };
}

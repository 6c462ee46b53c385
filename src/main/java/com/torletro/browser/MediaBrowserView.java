/*
 * Builds and drives a GL-rendered media grid. The constructor places a GL root view inside the
 * parent's gl_root_view_layout. It also creates a MediaDataController fed by a
 * PreloadDataProvider, and a MediaDataRenderer whose grid fills the content pane. Items arrive as
 * JSON strings through addData, which appends them to dataList under dataLock; the provider blocks
 * on that lock and hands the list to the grid. Checked and disabled slots are kept in the
 * renderer's sets, which are changed under its lock, and each checked-state change is reported to
 * the selection listener. Lifecycle calls lock rendering around renderer changes and detach or
 * reattach the GL view.
 */
package com.torletro.browser;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torletro.ads.RefCountedBitmap;
import com.torletro.mediagrid.ItemGeometry;
import com.torletro.mediagrid.ItemTemplate;
import com.torletro.mediagrid.LabelLayer;
import com.torletro.mediagrid.MediaDataController;
import com.torletro.mediagrid.MediaDataRenderer;
import com.torletro.mediagrid.MediaItem;
import com.torletro.mediagrid.MediaStyleRegistry;
import com.torletro.mediagrid.MediaWindowAdapter;
import com.torletro.mediagrid.GridSpec;
import com.torletro.mediagrid.gl.BaseLayout;
import com.torletro.mediagrid.gl.GlSurfaceView;
import com.torletro.mediagrid.gl.GlTextureView;
import com.torletro.mediagrid.gl.GlView;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class to initialize/uninitialize all GL related objects.
 */
public class MediaBrowserView implements MediaBrowser {

	/**
	 * Also used as the log tag by the package's helper classes.
	 */
	static final String TAG 				= MediaBrowserView.class.getSimpleName();
	
	private final Activity activity;
    /**
     * One GL view shared by every instance through attachGLTemp and detachGLTemp. addGLView
     * detaches it before attaching this instance's own root view.
     */
    private static GlView sharedGLTemp = null;
	
	/** The slot spec for rending media item. */
	private ItemTemplate slotSpec		= null;
	
	/** The label spec. */
	private ItemGeometry labelSpec		= null;
	/**
	 * Chosen by setType from the media type and pushed to the GL root view as paddings.
	 */
	private GridSpec paddings			= null;
	
	/** The renderer which also records the slots which are checked and disabled. */
	MediaDataRenderer 		dataRenderer 		= null;
	
	/** The data source class. */
	private MediaDataController dataController 	= null;

	/** The listener which is informed when item clicked. */
	RowClickListener 	clickListener 			= null;
	
	/** The listener which is informed when selection changed. */
	private SelectionListener selectionListener = null;

	/** The listener which is informed when getting data. */
	private DataRequestHandler dataRequestHandler = null;

	/**
	 * May be null. In that case the provider returns null from every load and the observer skips
	 * count and layout notifications.
	 */
	final PreloadCallback preloadCallback;
	
	/** The caption type and the view mode. */
	private CaptionType captionType 			= CaptionType.Unknown;
	/**
	 * Stored by setViewMode; only Edit turns on the renderer's edit mode.
	 */
	private ViewMode viewMode					= ViewMode.Normal;
	
	/** The parent view which holds the GL view. */
	private ViewGroup parentView 	= null;
	
	/** The root view which places the main pane. */
	private GlView glRootView 		= null;
	
	/** The root pane of all GL views. */
	private BaseLayout contentPane 		= null;
	
	/**
	 * Keys that addData reads from each item's JSON property string.
	 */
	final static String JSON_FilePath 	= "filePath";
	final static String JSON_ThumbPath	= "thumbPath";
	final static String JSON_Orientation = "orientation";
	final static String JSON_Type 		= "type";
	final static String JSON_Size 		= "estimatedSize";
	final static String JSON_Title 		= "title";
	final static String JSON_Artist 	= "artist";
	final static String JSON_Album 		= "album";
	final static String JSON_DisableSelected = "disableSelected";
	final static String JSON_IsTranscodingByPDVDDMS = "isTranscodingByPDVDDMS";
	
	/** Set when the item count changed; cleared by start(). */
	boolean dataChanged 		= false;
	
	/**
	 * True while a batch is still arriving: each addData call sets it to the opposite of lastItem.
	 * PreloadDataProvider waits on dataLock while it is true.
	 */
	boolean addingData 			= false;
	/**
	 * dataList holds the items added since the last clear or request, and lastDataIdx is the next
	 * index to assign. That index is also the count of items added since clearAll. Both change
	 * under dataLock, which is also the monitor the provider waits on.
	 */
	ArrayList dataList 			= new ArrayList();
	int lastDataIdx 			= 0;
	Object dataLock 			= new Object();
	
	/**
	 * Instantiates a new media browser view.
	 *
	 * @param act the main activity
	 * @param view the parent view
	 * @param callback the host callback
	 */
	public MediaBrowserView(final Activity act, View view, final PreloadCallback callback) {
		// Set before addGLView, which needs both the activity and the parent view.
		activity 			= act;
		parentView 			= (ViewGroup)view;
		preloadCallback 	= callback;
		final MediaStyleRegistry registry = MediaStyleRegistry.getInstance();
		slotSpec	 		= registry.photoFolderStyle;
		labelSpec 			= registry.photoGeometry;
		addGLView();
		
		// The controller is given a Handler on the main looper, and its loader is the preload
		// provider tied to this view's dataList.
		dataController = new MediaDataController(new Handler(activity.getMainLooper()));
		dataController.mediaProvider = new PreloadDataProvider(MediaBrowserView.this);
		
		Log.i(TAG, "initializeViews");
		// The pane lays the grid out across its full bounds. onLayout reads dataRenderer, which is
		// assigned a few lines below.
		contentPane = new BaseLayout() {
			@Override
			protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
					if (dataRenderer.grid != null) {
						dataRenderer.grid.layout(left, top, right, bottom);
					}
			}
		};
		// Needs glRootView, so addGLView must already have run.
		dataRenderer = new MediaDataRenderer(act, dataController, glRootView, slotSpec, labelSpec);
		// The observer routes grid clicks to clickListener and count or layout changes to
		// preloadCallback.
		dataRenderer.listener = new ItemCountObserver(MediaBrowserView.this); // register item count listener
		contentPane.setContentView(dataRenderer.grid);
		glRootView.setContentPane(contentPane);
		Log.i(TAG, "initializeViews End");
	}
	
    /**
     * Creates the shared GL view on first use and moves it under parentView. It is first removed
     * from any earlier parent, because Android refuses to add a view that already has a parent. A
     * null parentView does nothing.
     */
    public static void attachGLTemp(Activity activity, ViewGroup parentView) {
        if (parentView != null) {
            if (sharedGLTemp == null) {
                sharedGLTemp = createGLView(activity);
            }
            if (sharedGLTemp.getView().getParent() != null) {
                Log.w(TAG, "addGLTemp: mGLTemp already got a parent");
                ViewGroup vp = (ViewGroup) sharedGLTemp.getView().getParent(); 
                vp.removeView(sharedGLTemp.getView());
            }
            parentView.addView(sharedGLTemp.getView());
        }
    }

    /**
     * Removes the shared view from its parent and drops the reference, so the next attach creates
     * a new view. A view that has no parent is kept.
     */
    public static void detachGLTemp() {
        if (sharedGLTemp != null && sharedGLTemp.getView().getParent() != null) {
            ViewGroup vp = (ViewGroup) sharedGLTemp.getView().getParent();
            vp.removeView(sharedGLTemp.getView());
            sharedGLTemp = null;
        }
    }

	/**
	 * Uses a texture-view based GL view on API 14 and above, and a surface-view based one below
	 * that.
	 */
	private static GlView createGLView(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new GlTextureView(activity);
        } else {
            return new GlSurfaceView(activity);
        }
	}

    /**
     * This and the next two helpers return null, 0 or false when the key is missing or holds the
     * wrong type, because the JSONException is swallowed.
     */
    private static String getJsonString(JSONObject p, String key) {
        String v = null;
        try {
            v = p.getString(key);
        } catch (JSONException e) {
        }
        return v;
    }

    private static int getJsonInt(JSONObject p, String key) {
        int v = 0;
        try {
            v = p.getInt(key);
        } catch (JSONException e) {
        }
        return v;
    }

    private static boolean getJsonBoolean(JSONObject p, String key) {
        boolean v = false;
        try {
            v = p.getBoolean(key);
        } catch (JSONException e) {
        }
        return v;
    }

	@Override
    public final void addData(final boolean lastItem, final int id, final String properties)
    {
    	// Set outside the lock. A call with lastItem false marks a batch as in progress, and the
    	// batch's last item clears the flag.
    	addingData 	= !lastItem;
    	final MediaItem item;
    	synchronized (dataLock) {
	    	// Indexes follow arrival order, not the id; the id goes into item.state. For example,
	    	// after clearAll the first three calls get 0, 1 and 2.
	    	final int idx = lastDataIdx++;
	    	
			final MediaStyleRegistry registry = MediaStyleRegistry.getInstance();
	    	item = new MediaItem(idx);
	    	try {
	    		JSONObject p = new JSONObject(properties);
	    		item.filePath = getJsonString(p, JSON_FilePath);
	    		item.id = idx;
	    		// A disabled slot is recorded only when the grid exists, and under the renderer's
	    		// lock because the renderer reads that set.
	    		if (getJsonBoolean(p, JSON_DisableSelected)) {
	    			if (dataRenderer.grid != null) {
	    				synchronized (dataRenderer.lock) {
	    					dataRenderer.disabledSlots.add(Integer.valueOf(idx));
	    				}
	    			}
	    		}
	    		// When this flag is true the item starts out selected.
	    		if (getJsonBoolean(p, JSON_IsTranscodingByPDVDDMS))
	    			item.selected = true;
                // The estimated size is stored in the item's flags field.
                item.flags = getJsonInt(p, JSON_Size);

	    		item.thumbnailPath = getJsonString(p, JSON_ThumbPath);
	    		item.style = registry.findStyle(getJsonString(p, JSON_Type));
	    		item.caption = "";
	    		item.state = id;
	    		item.type = getJsonInt(p, JSON_Orientation);
	    		// Artist and Album captions read their own keys; Title and Unknown both use the
	    		// title.
	    		if (captionType == CaptionType.Artist) item.caption = getJsonString(p, JSON_Artist);
	    		else if (captionType == CaptionType.Album) item.caption = getJsonString(p, JSON_Album);
	    		else item.caption = getJsonString(p, JSON_Title);
	    	}
	    	catch (org.json.JSONException e)
	    	{
				// If the property string does not parse, the failure is logged and the item is
				// still appended, with no field read from JSON.
				Log.w(TAG, "addData but failed: " + e.getMessage());
	    	}
	    	dataList.add(item);
	    	// Only the last item of a batch wakes threads waiting on dataLock, which releases the
	    	// provider's wait in loadMediaList.
	    	if (lastItem)
	    	{
	    		Log.i(TAG, "onGetDataPreLoadSync addData: notifyAll");
	    		dataLock.notifyAll();
	    	}
    	}
    }

	/**
	 * Pauses the GL view, then pauses the renderer while holding the render lock. The unlock sits
	 * in finally so an exception cannot leave the lock held. If either component is missing, it
	 * logs and does nothing.
	 */
	public final void pause() {
		if (glRootView == null) {
			Log.e(TAG,"onPause mGLRootView is null!");
			
		} 
		else if (dataRenderer == null) {
			Log.e(TAG,"onPause mDataRenderer is null!");
		}
		else {
			Log.i(TAG,"onPause");
			glRootView.onPause();
			glRootView.lockRender();
			try {
				dataRenderer.pause();
			} finally {
				glRootView.unlockRender();
			}
			Log.i(TAG,"onPause End");
		}
	}
	
	/**
	 * Reverses pause: the renderer resumes under the render lock before the GL view resumes. A
	 * redraw is then posted, and the calling thread sleeps 300 ms.
	 */
	public final void resume() {
		
		if (glRootView == null) {
			Log.e(TAG,"onResume mGLRootView is null!");
		} 
		else if (dataRenderer == null) {
			Log.e(TAG,"onResume mDataRenderer is null!");
		}
		else {
			Log.i(TAG,"onResume");
			glRootView.lockRender();
			try {
				dataRenderer.resume();
			} finally {
				glRootView.unlockRender();
			}					
			glRootView.onResume();	
			glRootView.getView().postInvalidate();
			try {
				// An interrupt during the sleep is only printed, and resume still completes.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i(TAG,"onResume End");
		}
	}
	
	@Override
	public final void setLabelVisible(boolean visible) {
		if (dataRenderer.labelLayer != null)
			dataRenderer.labelLayer.showLabel = visible;
	}
	
	/**
	 * Passes the top and bottom heights to the GL root view; logs and does nothing once the view
	 * is gone.
	 */
	public final void setTopBottomHeight(int top, int bottom) {
		if (glRootView == null) {
			Log.e(TAG,"setTopBottomHeight mGLRootView is null!");
		} else {
			Log.v(TAG,"setTopBottomHeight: top:" + top + " bottom:" + bottom);
			glRootView.setTopBottomHeight(top, bottom);
		}
	}
	
	/** Set background for GLView */
	public final void setBackground(RefCountedBitmap bmp) {
		// A null bitmap is ignored without changing the current background.
		if (bmp != null) {
			if (glRootView == null) {
				Log.e(TAG,"setBackground mGLRootView is null!");
				return;
			}		
			Log.v(TAG, "setBackground " + bmp);
			glRootView.setBackground(bmp);
		}
	}

	/** Set watermark for GLView */
	public final void setWaterMark(RefCountedBitmap bmp) {		
		glRootView.setWaterMark(bmp);
	}
	
	/**
	 * Sets to disable text labels
	 * @param disabled
	 */
	public final void setDisableLabel(boolean disabled) {
		// Hides or shows item titles through the slot renderer; does nothing when the renderer or
		// its slot renderer is missing.
		if (dataRenderer == null) {
			Log.e(TAG,"setDisableLabel mDataRenderer is null!");
			return;
		}
		Log.v(TAG, "setDisableLabel: " + disabled);
		if (dataRenderer.slotRenderer != null)
			dataRenderer.slotRenderer.setHideTitle(disabled);
	}
	
	/**
	 * Empties the view. Under the render lock it pauses the renderer, clears the window adapter
	 * and scrolls the grid to the top. It then resets the item list and index, clears the
	 * controller and resumes. It returns early if any of the three components is null.
	 */
	private void clearAll() {
		if (glRootView == null) {
			Log.e(TAG,"clearAll mGLRootView is null!");
			return;
		}
		if (dataRenderer == null) {
			Log.e(TAG,"clearAll mDataRenderer is null!");
			return;
		}
		if (dataController == null) {
			Log.e(TAG,"clearAll mDataController is null!");
			return;
		}
        Log.i(TAG,"clearAll");
        glRootView.lockRender();
        try {
			dataRenderer.pause();
			if (dataRenderer.windowAdapter != null) {
				dataRenderer.windowAdapter.clearAll();
				dataRenderer.grid.scrollTo(0, false);
			}
			synchronized (dataLock) {
				lastDataIdx = 0;
				dataList.clear();
				// A provider waiting for requested data wakes up and returns the now-empty list.
				// One waiting in its addingData loop keeps waiting while addingData stays true.
				dataLock.notifyAll();
			}
			dataController.clearAll();
			dataRenderer.resume();
        } finally {
        	glRootView.unlockRender();
        }
        Log.i(TAG,"clearAll End");
	}

	@Override
	public final void setParentView(ViewGroup v) {
		Log.v(TAG, "setParentView " + v);
		parentView = v;
	}

	@Override
	public final boolean isDataChanged() {
		return dataChanged;
	}

    /**
     * Detaches the shared GL view first, then reuses the existing root view or creates one. It
     * replaces whatever is in gl_root_view_layout with that view at full size. If the layout is
     * absent, the view exists but is not attached.
     */
    private void addGLView()
    {
    	Log.i(TAG,"addGLView");
        detachGLTemp();
        if (glRootView == null) {
            glRootView = createGLView(activity);
        }
        RelativeLayout glLayout = (RelativeLayout)parentView.findViewById(R.id.gl_root_view_layout);
        if (glLayout != null) {
            glLayout.removeAllViews();
            glLayout.addView(glRootView.getView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }
    
    /**
     * Only detaches the view and keeps glRootView, so postConfigChange can reattach the same
     * instance.
     */
    private void removeGLView()
    {
        if (glRootView == null) {
        	Log.e(TAG,"removeGLView mGLRootView is null!");
        	return;
        }
        Log.i(TAG,"removeGLView");
        if (glRootView.getView().getParent() != null) {
            ViewGroup vp = (ViewGroup) glRootView.getView().getParent();
            vp.removeView(glRootView.getView());
        }
    }

	@Override
	public final void setClickListener(RowClickListener listener) {
		Log.v(TAG, "setOnClickListener " + listener);
		clickListener = listener;
	}
	
	@Override
	public final void setDataRequestHandler(DataRequestHandler handler) {
		dataRequestHandler = handler;
	}
	
	@Override
	public final void setViewMode(ViewMode mode) {
		if (dataRenderer == null) {
			Log.e(TAG,"setMode mDataRenderer is null!");
			return;
		}
		Log.v(TAG,"setMode " + mode);

		viewMode = mode;
		// Any mode other than Edit turns edit mode off.
		boolean editMode = viewMode == ViewMode.Edit;
		if (dataRenderer.grid != null) {
			synchronized (dataRenderer.lock) {
				dataRenderer.editMode = editMode;
				// leaving edit mode drops the current selection
				if (!dataRenderer.editMode)
					dataRenderer.checkedSlots.clear();
				dataRenderer.grid.invalidate();
			}
		}
	}

	@Override
	public final boolean isCheckedData(int index) {
		if (dataRenderer == null) {
			Log.e(TAG,"isCheckedData mDataRenderer is null!");
			return false;
		}
		return dataRenderer.isChecked(index);
	}
	
	@Override
	public final void setCheckedData(int index, boolean ischecked) {
		if (dataRenderer == null) {
			Log.e(TAG,"setCheckedData mDataRenderer is null!");
			return;
		}
		Log.v(TAG,"setCheckedData index:" + index + " ischecked:" + ischecked);
		// The checked set changes only when the state actually differs and the grid exists. The
		// selection listener is still notified either way.
		if (ischecked) {
			if (!dataRenderer.isChecked(index) && dataRenderer.grid != null) {
				synchronized (dataRenderer.lock) {
					dataRenderer.checkedSlots.add(Integer.valueOf(index));
					dataRenderer.grid.invalidate();
				}
			}
		}
		else {
			if (dataRenderer.isChecked(index) && dataRenderer.grid != null) {
				synchronized (dataRenderer.lock) {
					dataRenderer.checkedSlots.remove(Integer.valueOf(index));
					dataRenderer.grid.invalidate();
				}
			}
		}
		// Selectable size is the adapter's item count minus disabled slots. For example, 10 items
		// with 2 disabled and 8 checked give (false, 8), while 3 checked give (true, 3).
		ArrayList checkedIds = dataRenderer.getCheckedIds();
		int selectableSize = dataRenderer.windowAdapter == null ? 0 : dataRenderer.windowAdapter.size;
		selectableSize -= dataRenderer.getDisabledCount();
		int count = checkedIds.size();
		if (selectionListener == null)
			return;
		// The first argument is false only when at least one item is checked and every selectable
		// item is checked.
		if (checkedIds.size() > 0 && checkedIds.size() == selectableSize)
			selectionListener.onSelectionChanged(false, count);
		else
			selectionListener.onSelectionChanged(true, count);
	}

	@Override
	public final ArrayList getCheckedData() {
		if (dataRenderer == null) {
			Log.e(TAG,"getCheckedData mDataRenderer is null!");
			return null;
		}
		ArrayList checkedDatas = new ArrayList();
		Log.v(TAG,"getCheckedData");
		ArrayList checkedIDs = dataRenderer.getCheckedIds();
		Log.v(TAG,"checkedIDs.length: " + checkedIDs.size());
		for (final Object v : checkedIDs) {
			int id = (Integer)v;
			Log.v(TAG, "selected id: " + id);

			MediaItem item = dataRenderer.getMediaItem(id);
			checkedDatas.add(item);
		}
		return checkedDatas;
	}
	
	private void setConfigChangedState(boolean value) {
		if (glRootView == null) {
			Log.e(TAG,"setOnConfigChangedState mGLRootView is null!");
			return;
		}
		Log.v(TAG, "setOnConfigChangedState " + value);
		glRootView.setOnConfigChangedState(value);
	}
	
	@Override
	public final void toggleView(boolean refresh) {
		Log.v(TAG,"toggleView:" + refresh);
		if (refresh) {
			if (glRootView == null) {
				Log.e(TAG,"toggleView mGLRootView is null!");
				return;
			}
			glRootView.getView().postInvalidate();
		}
	}

	@Override
	public final void replaceData(final int index, final String thumbPath, final String caption, final String subcaption) {
		if (dataRenderer == null) {
			Log.e(TAG,"replaceData mDataRenderer is null!");
			return;
		}
		MediaItem item = dataRenderer.getMediaItem(index);
		// Nothing happens when the renderer has no item at that index.
		if (item == null)
			return;
		Log.d(TAG, "replaceData: " + item);
		if (thumbPath != null && thumbPath.length() > 0) 
			item.thumbnailPath = thumbPath;
		if (subcaption != null && subcaption.length() > 0) 
			item.caption = subcaption;
		if (dataRenderer.windowAdapter != null)
			dataRenderer.windowAdapter.putItem(index, item);
	}

	@Override
	public final void start() {
		Log.i(TAG, "start");
        dataChanged = false;
	}
	
	@Override
	public final void destroy() {
		// Tears down in order. It pauses, then runs clearAll while all components still exist,
		// then drops the controller and detaches the GL view. It then releases and nulls the
		// renderer's grid, adapter, label layer and slot renderer. Afterwards, the methods that
		// null-check their components log and return.
		Log.i(TAG, "leave");
		pause();
		toggleView(false);
		clearAll();
		Log.i(TAG,"onDestroy");
		if (dataController != null) {
			dataController.clearAll();
			dataController = null;
		}
		if (contentPane != null) {
			contentPane = null;
		}
		if (glRootView != null) {
			glRootView.setContentPane(null);
			removeGLView();
			glRootView = null;
		}
		if (dataRenderer != null) {
			if (dataRenderer.grid != null) {
				dataRenderer.grid.invalidate();
				dataRenderer.grid = null;
			}
			if (dataRenderer.windowAdapter != null) {
				MediaWindowAdapter adapter = dataRenderer.windowAdapter;
				adapter.release();
				adapter.clearAll();
				dataRenderer.windowAdapter = null;
			}
			if (dataRenderer.labelLayer != null) {
				LabelLayer labels = dataRenderer.labelLayer;
				labels.release();
				labels.labelCache.clear();
				dataRenderer.labelLayer = null;
			}
			if (dataRenderer.slotRenderer != null) {
				dataRenderer.slotRenderer.reset();
				dataRenderer.slotRenderer = null;
			}
			dataRenderer = null;
		}
		Log.i(TAG,"onDestroy End");
	}
	
	@Override
	public final void preConfigChange() {
		// Marks the configuration change, pauses and detaches the GL view. postConfigChange
		// reverses these steps, so the two are meant to be called as a pair.
		Log.i(TAG,"preConfigChanged");
		setConfigChangedState(true);
		pause();
		removeGLView();
	}
	
	@Override
	public final void postConfigChange() {
		// Clears the flag and reattaches the same GL view into the current parentView, which may
		// have been replaced through setParentView, then resumes.
		Log.i(TAG, "postConfigChanged");
		setConfigChangedState(false);
		addGLView();
		resume();
	}
	
	@Override
	public final void reload(int dataCount, boolean scrollToFirstPage) {
		// Clears all items, which also scrolls to the top, then gives the controller the new total
		// count.
		Log.i(TAG, "reload: totalSize:" + dataCount + " withReset:" + scrollToFirstPage);
		clearAll();
		setTotalMediaSize(dataCount);
	}
	
	private void setTotalMediaSize(int size) {
		if (dataController == null) {
			Log.e(TAG,"setTotalMediaSize mDataController is null!");
			return;
		}
		Log.v(TAG,"setTotalMediaSize: " + size);
		dataController.setTotalSize(size);
	}

	@Override
	public final void setType(String type) {
		// type must not be null, since compareTo is called on it. music_file and music_folder use
		// the video label geometry, and every other type uses the photo geometry. The grid spec
		// falls back to the base spec; for example, video_file gives the photo geometry with the
		// video file grid spec.
		Log.v(TAG,"setType: " + type);
		final MediaStyleRegistry registry  = MediaStyleRegistry.getInstance();
		labelSpec = type.compareTo("music_file") == 0
			? registry.videoGeometry
			: type.compareTo("music_folder") == 0
			? registry.videoGeometry
			: registry.photoGeometry;

		slotSpec = registry.findStyle(type);
		paddings = type.compareTo("photo_folder") == 0 ? registry.photoFolderGridSpec
			: type.compareTo("photo_file") == 0 ? registry.photoFileGridSpec
			: type.compareTo("video_folder") == 0 ? registry.videoFolderGridSpec
			: type.compareTo("video_file") == 0 ? registry.videoFileGridSpec
			: type.compareTo("music_folder") == 0 ? registry.musicGridSpec
			: registry.baseGridSpec;

		setSlotSpec(slotSpec);
		setLabelSpec(labelSpec);
		setPaddings(paddings);
		setDataEnabled(true);
	}
	
	@Override
	public final void setCaptionType(CaptionType catType) {
		Log.v(TAG,"setCaptionType " + catType);
		captionType = catType;
	}
	
	public final void setDataEnabled(boolean enable) {
		if (dataRenderer != null)
			dataRenderer.dataEnabled = enable;
	}
	
	/**
	 * The style is applied only when the grid, slot renderer and label layer all exist. The label
	 * layer's column count follows the style.
	 */
	private void setSlotSpec(ItemTemplate spec) {
		if (dataRenderer == null) {
			Log.e(TAG,"setSlotSpec mDataRenderer is null!");
			return;
		}
		Log.v(TAG,"setSlotSpec: " + spec);
		if (dataRenderer.grid != null) {
			if (dataRenderer.slotRenderer != null && dataRenderer.labelLayer != null) {
			    dataRenderer.slotRenderer.setStyle(spec);
                dataRenderer.grid.setSlotSpec(spec);
				dataRenderer.labelLayer.columns = spec.columns;
			}
		}
	}
	
	private void setLabelSpec(ItemGeometry spec) {
		if (dataRenderer == null) {
			Log.e(TAG,"setLabelSpec mDataRenderer is null!");
			return;
		}
		Log.v(TAG,"setLabelSpec " + spec);
		if (dataRenderer.labelLayer != null) 
			dataRenderer.labelLayer.labelHolder.geometry = spec;
	}
	
	/**
	 * The paddings are read before the view check, so the argument must not be null. The GL view
	 * is refreshed after the paddings are applied.
	 */
	private void setPaddings(GridSpec paddings)
	{
		final int left = paddings.left;
		final int top = paddings.top;
		final int right = paddings.right;
		final int bottom = paddings.bottom;
		if (glRootView == null) {
			Log.e(TAG,"setPaddings mGLRootView is null!");
			return;
		}
		glRootView.setPaddings(left, top, right, bottom);
		glRootView.refresh();
	}
	
	@Override
	public final void setSelectionLimit(int remainSize) {
	}
	
	@Override
	public final void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}
}

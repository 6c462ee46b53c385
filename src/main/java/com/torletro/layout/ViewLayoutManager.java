/*
 * Owns the page controllers, their cached views and the horizontal pager that shows them, and
 * carries out navigation requested from the web layer. Script-exposed methods push, pop or replace
 * page names on a stack. They then switch currentPage and currentController together and queue a
 * NavigateRunnable on the UI thread, which deactivates the old pages, rebuilds the pager from
 * getVisiblePages and activates the new ones. setup has to run before anything touches the pager
 * or the controllers, because it creates both; onConfigurationChanged discards the views and
 * rebuilds them the same way. The class also shows upload, download and delete progress dialogs,
 * each tracked by a flag that button listeners and side panel callbacks clear.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.torletro.browser.BrowserView;
import com.torletro.browser.MediaBrowserView;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.huf4android.NetworkMediaBridge;
import com.torletro.huf4android.PhotoPlayerView;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediagrid.GridSpec;
import com.torletro.mediagrid.ItemGeometry;
import com.torletro.mediagrid.ItemTemplate;
import com.torletro.mediagrid.MediaStyleRegistry;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.viewpager.CustomViewPager;
import com.torletro.viewpager.ViewListAdapter;
import com.torletro.widget.ControllerProvider;
import com.torletro.widget.DialogController;
import com.torletro.wonton.CloudPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ControllerProvider, so other code can ask it for the controller of the current page.
 */
public class ViewLayoutManager implements ControllerProvider {
    /**
     * Shared by the listeners and runnables in this package, so all their log lines carry one tag.
     */
    static final String LOG_TAG = ViewLayoutManager.class.getSimpleName();

    // host activity
    HufHost hufHost = null;

    // pages
    PageType currentPage = null;
    /**
     * Controller for currentPage. navigateTo changes the two together, before the UI update runs,
     * so script calls see the new page at once.
     */
    Page currentController = null;
    /**
     * Position of currentPage in the pager's list, recomputed by refreshPageViews. It is 0 when
     * the page stands alone and 1 when Home and SidePanel surround a browser.
     */
    int currentIndex = 0;

    // navigation
    private java.util.Stack viewStack = new java.util.Stack();

    // views
    private ConcurrentHashMap viewCache = new ConcurrentHashMap();
    /**
     * Maps each PageType to its controller. setup fills it and release empties it; it is a raw
     * map, so every read casts to Page.
     */
    ConcurrentHashMap controllerMap = new ConcurrentHashMap();
    /**
     * null until setup calls initPager; replaced by a new instance on every configuration change.
     */
    CustomViewPager pager = null;
    ViewListAdapter pagerAdapter = null;
    /**
     * Kept so refreshPageViews can detach it while the About page is laid out and attach it again
     * afterwards, and so handleBackPressed can ask whether the pager is on the side panel.
     */
    private PageChangeHandler pageChangeListener = null;

    // cloud
    CloudManager cloudManager;
    /**
     * One-shot task that doPostSignInProcess runs and then clears.
     */
    private Runnable postSignInWorker;

    // changing orientation
    private boolean configChanging = false;

    // orientation
    int orientation = android.content.res.Configuration.ORIENTATION_UNDEFINED;

    // Progress dialog
    boolean uploadDialogShowing = false;
    /**
     * Like the upload flag above, this is set when the progress dialog is shown and cleared by the
     * dialog's buttons or on successful completion. Both flags are package-visible so those
     * listeners can reach them.
     */
    boolean downloadDialogShowing = false;
    /**
     * Only dismissDeleteProgressDialog clears this flag, because the delete dialog gets no button
     * listeners.
     */
    private boolean deleteDialogShowing = false;

    /**
     * Walks a view tree depth first and detaches the drawable callbacks of backgrounds and image
     * drawables, so those drawables no longer hold the views. When removeFromParent is true, each
     * group also drops its children after they have been visited. AdapterView groups are not
     * descended into, since the platform's AdapterView rejects removeAllViews and manages its own
     * children.
     */
    private void recycleViewTree(View v, boolean removeFromParent) {
        if (v == null)
            return;
        if (v.getBackground() != null) v.getBackground().setCallback(null);

        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            if (iv.getDrawable() != null) iv.getDrawable().setCallback(null);
        }

        if ((v instanceof ViewGroup) && !(v instanceof AdapterView)) {
            for (int r = 0; r < ((ViewGroup) v).getChildCount(); r++) {
                recycleViewTree(((ViewGroup) v).getChildAt(r), removeFromParent);
            }
            // Removal comes after the loop; removing first would make getChildCount zero and skip
            // the children.
            if (removeFromParent)
                ((ViewGroup) v).removeAllViews();
        }
    }

    /**
     * Takes the cloud manager for the host and records the starting orientation. Controllers,
     * pager and styles are not created until setup.
     */
    public ViewLayoutManager(HufHost thehost) {
        hufHost = thehost;

        // init cloud
        cloudManager = CloudManager.getInstance(hufHost);

        orientation = hufHost.getResources().getConfiguration().orientation;
    }

    /**
     * Shows or hides the side panel with animation
     */
    @JavascriptInterface
    public void showSidePanel(final boolean show) {
        // The call arrives from the script bridge, so the pager is moved on the UI thread. For a
        // cloud-enabled browser the list is Home, browser, SidePanel, so show=true goes to index 2
        // and show=false back to currentIndex 1.
        hufHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<PageType> pages = getVisiblePages(currentPage);
                // indexOf gives -1 when the current page's list has no side panel.
                int indexToShow = pages.indexOf(PageType.SidePanel);

                indexToShow = (show) ? indexToShow : currentIndex;
                pager.setCurrentItem(indexToShow, true);
            }
        });
    }

    // ///////////// Functions ///////////////
    @Override
    public Page getCurrentController() {
        return currentController;
    }

    /**
     * Returns the view for a page, inflating it at most once and caching it by page type until
     * onConfigurationChanged clears viewCache. A null page, or one whose layout resource is 0 or
     * less, gets null. An inflation error is logged and also gives null; nothing is cached then,
     * so the next call tries again.
     */
    protected final View getPageView(PageType page) {
        View thePage = null;
        if (page != null && 0 < page.getLayoutRes()) {
            // Try to get view from cache first
            thePage = (View) viewCache.get(page);
            if (null == thePage) {
                // Inflate a new view
                try {
                    thePage = hufHost.getLayoutInflater().inflate(page.getLayoutRes(), null);
                    if (null != thePage) {
                        viewCache.put(page, thePage);
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "getViewByName: Error: No view for name: " + page.getName());
                }
            }
        }
        return thePage;
    }

    /**
     * Plain lookup in controllerMap. A missing entry is logged as a warning and returned as null,
     * so callers must check. A null page throws here, because ConcurrentHashMap rejects null keys.
     */
    public Page getController(PageType page) {
        Page thePage = (Page) controllerMap.get(page);
        if (null == thePage) {
            Log.w(LOG_TAG, "getControllerById: Error: No controller for name: " + page.getName());
        }
        return thePage;
    }

    /**
     * Release after used
     */
    @Override
    public void release() {
        // Detach temporary GL stuff
        MediaBrowserView.detachGLTemp();

        // Release all controllers
        for (Page controller : (Collection<Page>) controllerMap.values()) {
            // Each controller releases its own resources before the map is cleared; afterwards
            // getController returns null for every page.
            controller.release();
        }
        controllerMap.clear();

        // recycle views
        Log.w(LOG_TAG, "start unbinddrawables...");
        // Only the current page's view tree is unhooked and emptied; other cached views are left
        // as they are.
        recycleViewTree(getPageView(currentPage), true);

        // cloudManager is nulled, so a later doPostSignInProcess skips the sign-in check.
        if (null != cloudManager) {
            cloudManager.release();
            cloudManager = null;
        }

        // notify GC to release memory of views and native controllers
        System.gc();
    }

    // ///////////// Life cycle event ///////////////
    private void initPager() {
        // Builds a fresh adapter and binds the pager found in the host layout to it. setup calls
        // this, and onConfigurationChanged calls it again after the old views are dropped.
        pagerAdapter = new ViewListAdapter();
        pager = (CustomViewPager) hufHost.findViewById(R.id.pagesLayer);
        pager.setAdapter(pagerAdapter);
        // The slide transformer is installed only from API level 11 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            pager.setPageTransformer(false, new SlidePageTransformer(this));
        }
        // refreshPageViews detaches and reattaches this same instance, so it has to exist before
        // any navigation.
        pageChangeListener = new PageChangeHandler(this);
        pager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Must be called once before navigation. It builds the pager, registers one controller per
     * page type and exposes most of them to the web layer under fixed names. It then fills the
     * shared MediaStyleRegistry with item templates, geometries and grid specs read from
     * resources. Derived templates are built from earlier ones, so defaultStyle, photoFileStyle
     * and videoFileStyle must be complete before the templates based on them are created.
     */
    public void setup(PhotoPlayerView photoPlayerView, SurfaceView pv) {
        Log.v(LOG_TAG, "setupPhotoPlayer");

        // new view pager
        initPager();

        // create controllers and connect them with UI
        controllerMap.put(PageType.Home, new HomeLayout(hufHost));
        // Each controller is put in the map before it is handed to the bridge, because the bridge
        // receives it back through getController.
        hufHost.addJavascriptInterface(getController(PageType.Home), "HUFHOMECONTROLLER");

        controllerMap.put(PageType.About, new AboutPage(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.About), "HUFABOUTCONTROLLER");

        controllerMap.put(PageType.DMSSetting, new DMSSettingLayout(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.DMSSetting),
                "HUFDMSSETTINGCONTROLLER");

        controllerMap.put(PageType.PhotoBrowser, new PhotoBrowserPage(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.PhotoBrowser),
                "HUFPHOTOBROWSERCONTROLLER");
        controllerMap.put(PageType.MusicBrowser, new MusicBrowserController(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.MusicBrowser),
                "HUFMUSICBROWSERCONTROLLER");
        controllerMap.put(PageType.VideoBrowser, new VideoBrowserLayout(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.VideoBrowser),
                "HUFVIDEOBROWSERCONTROLLER");

        controllerMap.put(PageType.PhotoPlayer,
                new PhotoPlayerController(hufHost, photoPlayerView, pv));
        hufHost.addJavascriptInterface(getController(PageType.PhotoPlayer),
                "HUFPHOTOPLAYERCONTROLLER");
        controllerMap.put(PageType.VideoPlayerDMR, new VideoPlayerDmrController(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.VideoPlayerDMR),
                "HUFVIDEOPLAYERDMRCONTROLLER");
        controllerMap.put(PageType.MusicPlayer, new MusicPlayerPage(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.MusicPlayer),
                "HUFMUSICPLAYERCONTROLLER");

        // These three controllers are registered in the map only; no bridge name is given to them
        // here.
        controllerMap.put(PageType.CloudSetting, new CloudSettingPage(hufHost));
        controllerMap.put(PageType.VideoSetting, new VideoSettingPage(hufHost));
        controllerMap.put(PageType.SidePanel, new MediaLocationPanel(hufHost));

        // setup ui configuration
        Resources res = App.getAppResources();

        // The registry is a shared instance, so these assignments are seen by any code that reads
        // it later.
        MediaStyleRegistry styleRegistry = MediaStyleRegistry.getInstance();
        styleRegistry.defaultStyle = new ItemTemplate("baseSlotViewSpec");
        styleRegistry.defaultStyle.textGravity = res.getInteger(R.integer.browser_row_size_port);
        styleRegistry.defaultStyle.gravity = res.getInteger(R.integer.browser_row_size_land);
        styleRegistry.defaultStyle.textStyle = 0;
        styleRegistry.defaultStyle.layoutId = R.drawable.browser_photo_file_bg;
        {
            // The loaded array must hold at least four values; they become the left, top, right
            // and bottom of the RectF in that order.
            float[] arr = MediaStyleRegistry.loadScaleArray(res,
                    R.array.browser_file_base_bordercontentpos);
            styleRegistry.defaultStyle.insets = new RectF(arr[0], arr[1], arr[2], arr[3]);
        }
        styleRegistry.defaultStyle.marginX = 0.05f;
        styleRegistry.defaultStyle.marginY = 0.05f;
        styleRegistry.defaultStyle.cropRight = 0.6f;
        styleRegistry.defaultStyle.cropBottom = 0.65f;

        styleRegistry.defaultStyle.heightId = R.drawable.checkbox_bg;
        styleRegistry.defaultStyle.imageId = R.drawable.checkbox_check;
        styleRegistry.defaultStyle.fitMode = res.getDimensionPixelSize(R.dimen.tab_bar_height);

        styleRegistry.defaultStyle.opacity = res.getInteger(R.integer.browser_data_cache_size);

        // Built from defaultStyle and a name; only the fields assigned below get values of their
        // own here.
        styleRegistry.photoFileStyle = new ItemTemplate(styleRegistry.defaultStyle,
                "photoSlotViewSpec");
        {
            float[] arr = MediaStyleRegistry.loadScaleArray(res,
                    R.array.browser_photo_file_bordercontentpos);
            styleRegistry.photoFileStyle.insets = new RectF(arr[0], arr[1], arr[2], arr[3]);
        }
        styleRegistry.photoFileStyle.layoutId = R.drawable.browser_photo_file_bg;
        styleRegistry.photoFileStyle.textGravity = res
                .getInteger(R.integer.browser_photofile_row_size_port);
        styleRegistry.photoFileStyle.gravity = res
                .getInteger(R.integer.browser_photofile_row_size_land);
        styleRegistry.photoFileStyle.cropRight = 1f;
        styleRegistry.photoFileStyle.cropBottom = 0.0f;
        styleRegistry.photoFileStyle.marginX = 0.015f;
        styleRegistry.photoFileStyle.marginY = 0.015f;
        styleRegistry.photoFileStyle.fitMode = res.getDimensionPixelSize(R.dimen.tab_bar_height) * 2;

        styleRegistry.photoFileStyle.borderRight = 0.4f;
        styleRegistry.photoFileStyle.borderBottom = 0.4f;
        // Derived value: 0.975 − 0.4 gives a borderLeft of 0.575.
        styleRegistry.photoFileStyle.borderLeft = 0.975f - styleRegistry.photoFileStyle.borderRight;
        styleRegistry.photoFileStyle.borderTop = 0.0195f;
        styleRegistry.photoFileStyle.rowIndex = R.drawable.framecheckbox_photo;
        styleRegistry.photoFileStyle.offsetX = 0.01f;
        styleRegistry.photoFileStyle.offsetY = 0.01f;
        styleRegistry.photoFileStyle.cropLeft = 0.98f;
        styleRegistry.photoFileStyle.cropTop = 0.98f;
        styleRegistry.photoFileStyle.opacity = res.getInteger(R.integer.browser_photo_data_cache_size);

        styleRegistry.photoFolderStyle = new ItemTemplate(styleRegistry.defaultStyle,
                "photoFolderSlotViewSpec");
        {
            float[] arr = MediaStyleRegistry.loadScaleArray(res,
                    R.array.browser_photo_folder_bordercontentpos);
            styleRegistry.photoFolderStyle.insets = new RectF(arr[0], arr[1], arr[2], arr[3]);
        }
        styleRegistry.photoFolderStyle.layoutId = R.drawable.browser_photo_folder_bg;
        styleRegistry.photoFolderStyle.scale = 0.95f;
        styleRegistry.photoFolderStyle.cropBottom = 0.75f;
        styleRegistry.photoFolderStyle.marginX = 0.025f;

        styleRegistry.photoFolderStyle.borderRight = 0.3f;
        styleRegistry.photoFolderStyle.borderBottom = 0.3f;
        // Derived value: 0.95 − 0.3 gives 0.65.
        styleRegistry.photoFolderStyle.borderLeft = 0.95f
                - styleRegistry.photoFolderStyle.borderRight;
        styleRegistry.photoFolderStyle.borderTop = 0.054f;
        styleRegistry.photoFolderStyle.rowIndex = R.drawable.framecheckbox_video;
        styleRegistry.photoFolderStyle.offsetX = 0.053f;
        styleRegistry.photoFolderStyle.offsetY = 0.054f;
        styleRegistry.photoFolderStyle.cropLeft = 0.897f;
        styleRegistry.photoFolderStyle.cropTop = 0.68f;
        // Photo folders take their opacity from photoFileStyle rather than from defaultStyle.
        styleRegistry.photoFolderStyle.opacity = styleRegistry.photoFileStyle.opacity;

        // Built from the finished photoFileStyle, so it must come after every photo file
        // assignment.
        styleRegistry.photoDmsFileStyle = new ItemTemplate(styleRegistry.photoFileStyle,
                "photoDmsFileSlotViewSpec");

        styleRegistry.videoFileStyle = new ItemTemplate(styleRegistry.defaultStyle,
                "videoSlotViewSpec");
        {
            float[] arr = MediaStyleRegistry.loadScaleArray(res,
                    R.array.browser_video_file_bordercontentpos);
            styleRegistry.videoFileStyle.insets = new RectF(arr[0], arr[1], arr[2], arr[3]);
        }
        styleRegistry.videoFileStyle.layoutId = R.drawable.browser_video_file_bg;
        styleRegistry.videoFileStyle.fitMode = res.getDimensionPixelSize(R.dimen.tab_bar_height) * 2;
        styleRegistry.videoFileStyle.scale = 0.95f;
        styleRegistry.videoFileStyle.cropBottom = 0.75f;
        styleRegistry.videoFileStyle.marginX = 0.0f;

        styleRegistry.videoFileStyle.borderRight = 0.3f;
        styleRegistry.videoFileStyle.borderBottom = 0.3f;
        // Derived value: 0.94 − 0.3 gives 0.64.
        styleRegistry.videoFileStyle.borderLeft = 0.94f - styleRegistry.videoFileStyle.borderRight;
        styleRegistry.videoFileStyle.borderTop = 0.057f;
        styleRegistry.videoFileStyle.rowIndex = R.drawable.framecheckbox_video;
        styleRegistry.videoFileStyle.offsetX = 0.057f;
        styleRegistry.videoFileStyle.offsetY = 0.057f;
        styleRegistry.videoFileStyle.cropLeft = 0.89f;
        styleRegistry.videoFileStyle.cropTop = 0.71f;

        styleRegistry.videoFolderStyle = new ItemTemplate(styleRegistry.defaultStyle,
                "videoFolderSlotViewSpec");
        {
            float[] arr = MediaStyleRegistry.loadScaleArray(res,
                    R.array.browser_video_folder_bordercontentpos);
            styleRegistry.videoFolderStyle.insets = new RectF(arr[0], arr[1], arr[2], arr[3]);
        }
        styleRegistry.videoFolderStyle.layoutId = R.drawable.browser_video_folder_bg;
        styleRegistry.videoFolderStyle.scale = 0.95f;
        styleRegistry.videoFolderStyle.cropBottom = 0.75f;
        styleRegistry.videoFolderStyle.marginX = 0.0f;
        // Video folders take every border, offset and crop value from videoFileStyle, so editing
        // those file values above also changes the folder values.
        styleRegistry.videoFolderStyle.borderBottom = styleRegistry.videoFileStyle.borderBottom;
        styleRegistry.videoFolderStyle.borderTop = styleRegistry.videoFileStyle.borderTop;
        styleRegistry.videoFolderStyle.borderLeft = styleRegistry.videoFileStyle.borderLeft;
        styleRegistry.videoFolderStyle.borderRight = styleRegistry.videoFileStyle.borderRight;
        styleRegistry.videoFolderStyle.rowIndex = styleRegistry.videoFileStyle.rowIndex;
        styleRegistry.videoFolderStyle.offsetX = styleRegistry.videoFileStyle.offsetX;
        styleRegistry.videoFolderStyle.offsetY = styleRegistry.videoFileStyle.offsetY;
        styleRegistry.videoFolderStyle.cropLeft = styleRegistry.videoFileStyle.cropLeft;
        styleRegistry.videoFolderStyle.cropTop = styleRegistry.videoFileStyle.cropTop;

        // Built from the finished videoFileStyle, so it must come after every video file
        // assignment.
        styleRegistry.videoDmsFileStyle = new ItemTemplate(styleRegistry.videoFileStyle,
                "videoDmsFileSlotViewSpec");

        styleRegistry.musicFolderStyle = new ItemTemplate(styleRegistry.defaultStyle,
                "musicFolderSlotViewSpec");
        {
            float[] arr = MediaStyleRegistry.loadScaleArray(res,
                    R.array.browser_music_grid_bordercontentpos);
            styleRegistry.musicFolderStyle.insets = new RectF(arr[0], arr[1], arr[2], arr[3]);
        }
        styleRegistry.musicFolderStyle.layoutId = R.drawable.browser_music_grid;
        styleRegistry.musicFolderStyle.cropRight = 0.6f;
        styleRegistry.musicFolderStyle.marginX = 0.0f;
        styleRegistry.musicFolderStyle.cropBottom = 0.77f;
        styleRegistry.musicFolderStyle.gravity = res.getInteger(R.integer.browser_music_row_size_land);
        styleRegistry.musicFolderStyle.textGravity = res.getInteger(R.integer.browser_music_row_size_port);
        styleRegistry.musicFolderStyle.scale = 1.05f;

        styleRegistry.musicFolderStyle.borderRight = 0.3f;
        styleRegistry.musicFolderStyle.borderBottom = 0.3f;
        // Derived from the video file border: 0.89 − 0.3 gives 0.59.
        styleRegistry.musicFolderStyle.borderLeft = 0.89f - styleRegistry.videoFileStyle.borderRight;
        styleRegistry.musicFolderStyle.borderTop = 0.085f;
        styleRegistry.musicFolderStyle.rowIndex = R.drawable.framecheckbox_video;
        styleRegistry.musicFolderStyle.offsetX = 0.06f;
        styleRegistry.musicFolderStyle.offsetY = 0.085f;
        styleRegistry.musicFolderStyle.cropLeft = 0.84f;
        styleRegistry.musicFolderStyle.cropTop = 0.74f;

        styleRegistry.musicFileStyle = new ItemTemplate(styleRegistry.defaultStyle,
                "musicFileSlotViewSpec");
        // A new RectF holding the music folder insets; the platform copies the coordinates, so
        // later edits to one rectangle leave the other unchanged.
        styleRegistry.musicFileStyle.insets = new RectF(styleRegistry.musicFolderStyle.insets);

        styleRegistry.musicFileStyle.layoutId = R.drawable.browser_music_grid;
        styleRegistry.musicFileStyle.heightId = R.drawable.checbox_songlist_bg;
        styleRegistry.musicFileStyle.imageId = R.drawable.checbox_songlist_check;

        styleRegistry.musicDmsFileStyle = new ItemTemplate(styleRegistry.defaultStyle,
                "musicDmsFileSlotViewSpec");
        {
            float[] arr = MediaStyleRegistry.loadScaleArray(res,
                    R.array.browser_music_file_bordercontentpos);
            styleRegistry.musicDmsFileStyle.insets = new RectF(arr[0], arr[1], arr[2], arr[3]);
        }
        styleRegistry.musicDmsFileStyle.layoutId = R.drawable.browser_music_file_bg;

        styleRegistry.musicDmsFileStyle.borderRight = 0.3f;
        styleRegistry.musicDmsFileStyle.borderBottom = 0.3f;
        // Derived value: 0.835 − 0.3 gives 0.535.
        styleRegistry.musicDmsFileStyle.borderLeft = 0.835f
                - styleRegistry.musicDmsFileStyle.borderRight;
        styleRegistry.musicDmsFileStyle.borderTop = 0.035f;
        styleRegistry.musicDmsFileStyle.rowIndex = R.drawable.framecheckbox_photo;
        styleRegistry.musicDmsFileStyle.offsetX = 0.155f;
        styleRegistry.musicDmsFileStyle.offsetY = 0.035f;
        styleRegistry.musicDmsFileStyle.cropLeft = 0.69f;
        styleRegistry.musicDmsFileStyle.cropTop = 0.635f;

        styleRegistry.dmsStyle = new ItemTemplate(styleRegistry.defaultStyle, "dmsSlotViewSpec");
        styleRegistry.dmsStyle.layoutId = R.drawable.browser_dms;
        styleRegistry.dmsStyle.widthId = R.drawable.browser_dms_p;
        // dms items reuse the music folder insets through their own RectF copy.
        styleRegistry.dmsStyle.insets = new RectF(styleRegistry.musicFolderStyle.insets);
        styleRegistry.dmsStyle.textGravity = res.getInteger(R.integer.browser_dms_row_size_port);
        styleRegistry.dmsStyle.gravity = res.getInteger(R.integer.browser_dms_row_size_land);
        styleRegistry.dmsStyle.marginX = 0.2f;
        styleRegistry.dmsStyle.marginY = 0.2f;

        styleRegistry.dmsFolderStyle = new ItemTemplate(styleRegistry.defaultStyle,
                "dmsFolderSlotViewSpec");
        styleRegistry.dmsFolderStyle.layoutId = R.drawable.browser_folder;

        // The photo and video geometries are identical, and the music geometry differs from them
        // only in itemCount.
        styleRegistry.photoGeometry = new ItemGeometry();
        styleRegistry.photoGeometry.offsetX = 0.25f;
        styleRegistry.photoGeometry.spanCount = res.getDimensionPixelSize(R.dimen.browser_label_fontsize);
        styleRegistry.photoGeometry.scaleX = 0.05f;
        styleRegistry.photoGeometry.scaleY = 0.05f;
        styleRegistry.photoGeometry.itemIndex = 0;
        styleRegistry.photoGeometry.itemCount = Color.BLACK;
        styleRegistry.photoGeometry.alpha = 0.1f;
        styleRegistry.photoGeometry.endAlpha = 0.1f;
        styleRegistry.photoGeometry.visible = true;

        styleRegistry.videoGeometry = new ItemGeometry();
        styleRegistry.videoGeometry.offsetX = 0.25f;
        styleRegistry.videoGeometry.spanCount = res.getDimensionPixelSize(R.dimen.browser_label_fontsize);
        styleRegistry.videoGeometry.scaleX = 0.05f;
        styleRegistry.videoGeometry.scaleY = 0.05f;
        styleRegistry.videoGeometry.itemIndex = 0;
        styleRegistry.videoGeometry.itemCount = Color.BLACK;
        styleRegistry.videoGeometry.alpha = 0.1f;
        styleRegistry.videoGeometry.endAlpha = 0.1f;
        styleRegistry.videoGeometry.visible = true;

        styleRegistry.musicGeometry = new ItemGeometry();
        styleRegistry.musicGeometry.offsetX = 0.25f;
        styleRegistry.musicGeometry.spanCount = res.getDimensionPixelSize(R.dimen.browser_label_fontsize);
        styleRegistry.musicGeometry.scaleX = 0.05f;
        styleRegistry.musicGeometry.scaleY = 0.05f;
        styleRegistry.musicGeometry.itemIndex = 0;
        styleRegistry.musicGeometry.itemCount = Color.BLUE;
        styleRegistry.musicGeometry.alpha = 0.1f;
        styleRegistry.musicGeometry.endAlpha = 0.1f;
        styleRegistry.musicGeometry.visible = true;

        // baseGridSpec is built from a name only; the folder and file specs take their padding
        // arrays from resources.
        styleRegistry.baseGridSpec = new GridSpec("baseGridViewSpec");
        styleRegistry.photoFolderGridSpec = new GridSpec(
                res.getIntArray(R.array.browser_photo_folder_gridpaddings));
        styleRegistry.photoFileGridSpec = new GridSpec(
                res.getIntArray(R.array.browser_photo_file_gridpaddings));
        styleRegistry.videoFolderGridSpec = new GridSpec(
                res.getIntArray(R.array.browser_video_folder_gridpaddings));
        styleRegistry.videoFileGridSpec = new GridSpec(
                res.getIntArray(R.array.browser_video_file_gridpaddings));
        styleRegistry.musicGridSpec = new GridSpec(
                res.getIntArray(R.array.browser_music_grid_gridpaddings));

        // Attach temporary GL stuff
        MediaBrowserView.attachGLTemp(hufHost, (ViewGroup) hufHost.findViewById(R.id.gl_temp));
    }

    /**
     * Rebuilds the pager for a new configuration in a fixed order. It notifies the visible pages
     * before the change, unhooks the current view tree, and drops the cached views and the
     * adapter's list. It then stores the orientation, creates a new pager and adapter, lays the
     * pages out again and activates them. Last, it notifies the pages after the change and sets
     * the side panel weight. configChanging stays true throughout, so activateControllers passes
     * true to loadBackground.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(LOG_TAG, "onConfigurationChanged");

        // Pre-config event
        Log.v(LOG_TAG, "preConfigChanged: do all views");
        configChanging = true;

        ArrayList<PageType> viewList = getVisiblePages(currentPage);
        for (PageType pageName : viewList) {
            Page controller = (Page) controllerMap.get(pageName);
            if (null != controller)
                controller.preConfigChanged();
        }
        Log.i(LOG_TAG, "preConfigChanged: do all views - END");

        // recycle views
        Log.w(LOG_TAG, "start unbinddrawables...");
        // Must run before viewCache is cleared; afterwards getPageView would inflate a fresh view
        // instead of returning the one on screen.
        recycleViewTree(getPageView(currentPage), true);

        collectGarbageLegacy();

        // clear views
        viewCache.clear();
        // The old adapter is emptied and notified before initPager replaces it.
        pagerAdapter.clearViews();
        pagerAdapter.notifyDataSetChanged();

        // change orientation
        orientation = newConfig.orientation;

        // refresh
        initPager();
        // refreshPageViews reads orientation to pick the side panel weight, so the new value is
        // stored before it runs.
        refreshPageViews();
        activateControllers();

        // Post-config event
        Log.v(LOG_TAG, "postConfigChanged: do all views");

        viewList = getVisiblePages(currentPage);
        for (PageType pageName : viewList) {
            Page controller = (Page) controllerMap.get(pageName);
            if (null != controller)
                controller.postConfigChanged();

            // Side panel weight as a fraction of the pager: 0.65 in landscape and 0.85 otherwise.
            // indexOf gives its slot, which is 2 after Home and a browser.
            if (pageName == PageType.SidePanel) {
                float sideViewWeight = ((orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) ? 0.65f
                        : 0.85f);
                pagerAdapter.setPageWeight(viewList.indexOf(pageName), sideViewWeight);
            }
        }
        Log.v(LOG_TAG, "postConfigChanged: do all views - END");

        configChanging = false;
    }

    /**
     * Requests a collection only below API 14; on newer versions it does nothing.
     */
    private static void collectGarbageLegacy() {
        // force GC on pre-Ice Cream Sandwich
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            System.gc();
    }

    /**
     * Activates every page in the visible set around currentPage, not only the current one, and
     * asks each to load its background while telling it whether a configuration change is in
     * progress. With currentPage null the set is empty and nothing happens.
     */
    final void activateControllers() {
        ArrayList<PageType> viewList = getVisiblePages(currentPage);

        for (PageType pageName : viewList) {
            Page controller = (Page) controllerMap.get(pageName);
            if (null != controller) {
                controller.activate();
                controller.loadBackground(configChanging);
            }
        }
    }

    /**
     * Stores a task to run once on the next doPostSignInProcess; a later call replaces a task that
     * has not yet run.
     */
    public void setPostSignInWorker(Runnable worker) {
        postSignInWorker = worker;
    }

    /**
     * Called after sign-in. It asks the cloud manager for the signed-in state, with the result
     * going to CloudOpsCallback, then runs the stored task. The task runs right after the check is
     * requested and does not receive its result. Nothing happens without a host, and the check
     * alone is skipped once cloudManager has been released.
     */
    public void doPostSignInProcess() {
        Log.v(LOG_TAG, "doPostSignInProcess");
        if (hufHost != null) {
            // Update sign-in result
            if (null != cloudManager) {
                cloudManager.isSignedIn(true, new CloudOpsCallback(this));
            }

            if (null != postSignInWorker) {
                postSignInWorker.run();
                // Cleared after running, so a second call does not repeat the task.
                postSignInWorker = null;
            }
        }
    }

    // check if need to remind auto-upload
    synchronized void checkAutoUploadReminder(Context context) {
        // The reminded flag is read and then set to true for the signed-in user before any dialog
        // appears, so the reminder is offered at most once per user even if it is dismissed.
        // synchronized keeps two calls on this manager from both reading false.
        int idx = cloudManager.getUserId();
        CloudPreferences prefs = CloudPreferences.getInstance(context);
        boolean reminded = prefs.getIsRemindedAutoUpload(idx);
        prefs.setIsRemindedAutoUpload(idx, true);
        // The preferences are released before the dialog is shown; both button listeners fetch
        // their own instance.
        prefs.release();

        if (!reminded) {
            Resources res = hufHost.getResources();
            DialogController contrl = new DialogController(hufHost);
            // Blocking dialog with a decline button wired to AutoUploadDisableListener and an
            // Enable button wired to AutoUploadEnableListener. Both get the same controller, so
            // either one can hide it.
            contrl.showBlockDialog(res.getString(R.string.Camera_Upload),
                    res.getString(R.string.remind_for_auto_upload), res.getString(R.string.no_thanks),
                    new AutoUploadDisableListener(this, context, idx, contrl),
                    res.getString(R.string.Enable), new AutoUploadEnableListener(this, context, idx, contrl));
        }
    }

    /**
     * Sets DOM visibility with CSS class name
     */
    @JavascriptInterface
    public void setDomVisibility(final String domId, final boolean visible) {
        // Only posts the work; the target page is resolved when the task runs on the UI thread.
        hufHost.runOnUiThread(new DomVisibilityRunnable(this, domId, visible));
    }

    /**
     * Switch location to local from side panel
     */
    @JavascriptInterface
    public void gotoLocalDevice() {
        // update file listing
        hufHost.runOnUiThread(new LocalDeviceRunnable(this));
    }

    @JavascriptInterface
    public void reloadBG() {
        // Posts the reload to the UI thread; nothing happens if no page is current at that time.
        hufHost.runOnUiThread(new ReloadBgRunnable(this));
    }

    /**
     * Checks for invalid page name
     */
    private static boolean isInvalidPageName(String pageName) {
        // Treats null, the empty string and the literal texts null and undefined as no target
        // name.
        return pageName == null || "".equals(pageName) || "null".equals(pageName)
                || "undefined".equals(pageName);
    }

    /**
     * Navigates to a specific page
     */
    private void navigateTo(String pageName, NavState navCallback) {
        // Changes currentPage and currentController right away on the calling thread and leaves
        // the view work to NavigateRunnable. The previous page is passed along so the pages
        // visible around it can be deactivated.
        PageType oldPage = currentPage;
        currentPage = PageType.fromName(pageName);
        currentController = getController(currentPage);

        // update view
        hufHost.runOnUiThread(new NavigateRunnable(this, oldPage, navCallback));
    }

    /**
     * Pushes page to stack
     */
    @JavascriptInterface
    public void pushView(String pageName) {
        // Names that do not resolve to a controller are logged and ignored, leaving the stack
        // unchanged.
        PageType type = PageType.fromName(pageName);
        Page controller = (null == type) ? null : getController(type);
        if (null == controller) {
            Log.e(LOG_TAG, "pushView: " + pageName + ", but no PageController can handle it.");
            return;
        }

        // The previous top is read before the push. On an empty stack it is null and is passed as
        // the pending name.
        String lastView = (viewStack.size() > 0) ? (String) viewStack.peek() : null;
        viewStack.push(pageName);

        NavState navCallback = new NavState(this);
        navCallback.setCurrentName(pageName);
        navCallback.addPendingName(lastView);

        // Example: with stack [Home], pushView of the photo browser name gives [Home, photo
        // browser], and the callback carries that name as current and Home as pending.
        navigateTo(pageName, navCallback);
    }

    /**
     * Pops pages from the stack
     *
     * @param targetPage page to pop back to
     */
    @JavascriptInterface
    public void popView(String targetPage) {
        // Always pops at least one page, then keeps popping until the top equals targetPage; with
        // an invalid target only one page is popped. Each popped name is recorded as visited.
        // Example: from [Home, PhotoBrowser, PhotoPlayer], popView(Home) pops PhotoPlayer and
        // PhotoBrowser, leaving [Home], and navigates there. A target that is not on the stack
        // empties it.
        if (viewStack.size() > 0) {
            NavState navCallback = new NavState(this);
            String viewName = "";
            do {
                navCallback.addVisitedName((String) viewStack.pop());

                // next page
                if (viewStack.size() > 0) {
                    viewName = (String) viewStack.peek();
                }
            } while (viewStack.size() > 0 && !isInvalidPageName(targetPage)
                    && !targetPage.equals(viewName));

            // callback navigation function
            navCallback.setCurrentName(viewName); // trigger

            if (viewStack.size() > 0)
                navigateTo(viewName, navCallback);
        }

        // Reached when the pops emptied the stack or it was already empty on entry; the host
        // activity is popped instead of navigating.
        if (viewStack.size() <= 0) {
            hufHost.getHufPalCore().popHostActivity();
        }
    }

    /**
     * Pops until rootPageName, then pushes newPageName
     */
    @JavascriptInterface
    public void replaceView(String newPageName, String rootPageName) {
        // Only newPageName is checked. It pops up to and including rootPageName, recording each
        // popped name, then pushes the new name and navigates. If rootPageName is not on the
        // stack, the whole stack is cleared first. Example: [Home, PhotoBrowser, PhotoPlayer] with
        // root PhotoBrowser and new VideoBrowser ends as [Home, VideoBrowser].
        if (null == PageType.fromName(newPageName)) {
            Log.e(LOG_TAG, "replaceView: " + newPageName + ", but no page type matches it.");
            return;
        }
        NavState navCallback = new NavState(this);
        for (; viewStack.size() > 0;) {
            String viewName = (String) viewStack.pop();

            // callback navigation function
            navCallback.addVisitedName(viewName);
            if (viewName.equals(rootPageName))
                break;
        }

        // push new view
        viewStack.push(newPageName);

        // callback navigation function
        navCallback.setCurrentName(newPageName);

        navigateTo(newPageName, navCallback);
    }

    // ///////////// Life cycle event ///////////////
    public void onPause() {
        // Controller life cycle
        if (null != currentController) {
            // Only the current page is paused; other visible pages are not told.
            currentController.onPause();
        }
        collectGarbageLegacy();
    }

    /**
     * Resumes the current page. When the host reports a return to the music player and the current
     * page is another page, it then calls the web layer's album-art click handler.
     */
    public void onResume() {
        // controller life cycle
        if (null != currentController) {
            currentController.onResume();
        }

        if (hufHost.isBackToMusicPlayer()) {
            Page topController = getCurrentController();
            Log.e(LOG_TAG, "leave music from " + topController);

            if (null != topController && !(topController instanceof MusicPlayerPage)) {
                HufHost.callJSFunction(hufHost,
                        "huf.MusicPlayerController.onPlayingAlbumartButtonClick", null);
            }
        }

    }

    /**
     * Builds the pager's list for a page. Normally it holds just that page. For the music, video
     * and photo browsers, when the host core reports isEnableCLCloud or isEnabledDMC, Home goes in
     * front and SidePanel behind. Example: PhotoBrowser with cloud support gives [Home,
     * PhotoBrowser, SidePanel], so the browser sits at index 1. A null page gives an empty list.
     */
    ArrayList<PageType> getVisiblePages(PageType page) {
        ArrayList<PageType> pages = new ArrayList<PageType>();

        if (null != page) {
            pages.add(page);

            if (page == PageType.MusicBrowser || page == PageType.VideoBrowser
                    || page == PageType.PhotoBrowser) {

                boolean cloudSupported = false;
                if (null != hufHost) {

                    HufPalCore core = hufHost.getHufPalCore();

                    // A missing core counts as no cloud support, leaving the browser alone in the
                    // list.
                    cloudSupported = (null != core)
                            && (core.isEnableCLCloud() || core.isEnabledDMC());
                }

                if (cloudSupported) {
                    // Displays home and side panel around the browser
                    pages.add(0, PageType.Home);
                    pages.add(PageType.SidePanel);
                }
            }
        }
        return pages;
    }

    /**
     * Displays message dialog displaying particular text
     */
    public void showMessageDialog(int messageId) {
        // Looks up the dialog controller the bridge holds under HUFPALWIDGET and shows the message
        // in a blocking dialog. It does nothing when the host or that interface is missing.
        if (hufHost != null) {
            DialogController javaScriptInterface = (DialogController) hufHost
                    .getJavaScriptInterface("HUFPALWIDGET");
            if (javaScriptInterface != null) {
                javaScriptInterface.showBlockDialog(messageId);
            }
        }
    }

    public void popUploadProgressDialog(int totalTasks, int completedTasks) {
        // The 100.0 factor makes the division floating point, so 3 of 4 gives 75.0 and 1 of 3
        // gives about 33.3; a zero total gives 0.0 instead of dividing by zero.
        popUploadProgressDialog(totalTasks, completedTasks, (totalTasks > 0) ? 100.0
                * completedTasks / totalTasks : 0.0);
    }

    /**
     * Shows or updates the native upload progress dialog, titled with the Uploading string
     * followed by completed/total, for example (2/5). Its first button only clears the flag, while
     * the second also cancels manual uploads. Setting uploadDialogShowing lets the final side
     * panel update keep drawing it.
     */
    public void popUploadProgressDialog(int totalTasks, int completedTasks, double percentage) {
        Resources res = hufHost.getResources();
        String planStr;
        // The connection line is chosen in priority order: wifi, ethernet, no network at all, and
        // otherwise the data plan.
        if (NetworkMediaBridge.isWifiConnected(hufHost)) {
            planStr = res.getString(R.string.using_wifi);
        } else if (NetworkMediaBridge.isEthernetConnected(hufHost)) {
            planStr = res.getString(R.string.using_ethernet);
        } else if (!NetworkMediaBridge.isNetworkAvailable(hufHost)) {
            planStr = res.getString(R.string.waiting_for_internet_connection);
        } else {
            planStr = res.getString(R.string.using_data_plan);
        }
        String title = String.format("%s (%d/%d)", res.getString(R.string.Uploading), completedTasks, totalTasks);
        hufHost.getHufPalCore().showProgressNativeDialog(title, planStr, percentage, new UploadCancelListener(this), new UploadConfirmListener(this));
        uploadDialogShowing = true;
    }

    /**
     * Same percentage rule as the upload variant: 2 of 8 gives 25.0, and a zero total gives 0.0.
     */
    public void popDownloadProgressDialog(int totalTasks, int completedTasks) {
        popDownloadProgressDialog(totalTasks, completedTasks, (totalTasks > 0) ? 100.0
                * completedTasks / totalTasks : 0.0);
    }

    /**
     * Download counterpart of the upload dialog, with the same connection line choice but download
     * strings, download listeners and downloadDialogShowing.
     */
    public void popDownloadProgressDialog(int totalTasks, int completedTasks, double percentage) {
        Resources res = hufHost.getResources();
        String planStr;
        if (NetworkMediaBridge.isWifiConnected(hufHost)) {
            planStr = res.getString(R.string.using_wifi);
        } else if (NetworkMediaBridge.isEthernetConnected(hufHost)) {
            planStr = res.getString(R.string.using_ethernet);
        } else if (!NetworkMediaBridge.isNetworkAvailable(hufHost)) {
            planStr = res.getString(R.string.waiting_for_internet_connection);
        } else {
            planStr = res.getString(R.string.using_data_plan);
        }
        String title = String.format("%s (%d/%d)", res.getString(R.string.Downloading), completedTasks,
                totalTasks);
        hufHost.getHufPalCore().showProgressNativeDialog(title, planStr, percentage, new DownloadCancelListener(this), new DownloadConfirmListener(this));
        downloadDialogShowing = true;
    }

    public void popDeleteProgressDialog(int totalTasks, int completedTasks) {
        // Same percentage rule; a zero total gives 0.0.
        popDeleteProgressDialog(totalTasks, completedTasks, (totalTasks > 0) ? 100.0
                * completedTasks / totalTasks : 0.0);
    }

    /**
     * Delete progress shows an empty connection line and no button listeners, so it can only be
     * closed through dismissDeleteProgressDialog.
     */
    public void popDeleteProgressDialog(int totalTasks, int completedTasks, double percentage) {
        Resources res = hufHost.getResources();
        String planStr = "";
        String title = String.format("%s (%d/%d)", res.getString(R.string.Deleting), completedTasks, totalTasks);
        hufHost.getHufPalCore().showProgressNativeDialog(title, planStr, percentage, null, null);
        deleteDialogShowing = true;
    }


    /**
     * Dismisses the dialog only while the delete flag is set; a second call does nothing.
     */
    public void dismissDeleteProgressDialog() {
        if (deleteDialogShowing) {
            hufHost.getHufPalCore().dismissProgressDialog();
            deleteDialogShowing = false;
        }
    }

    /**
     * Passes the flag to the side panel controller. It does nothing when no such controller is
     * registered, as before setup or after release.
     */
    public void enableSidePanelClick(boolean enable) {
        MediaLocationPanel sideView = (MediaLocationPanel) getController(PageType.SidePanel);
        if (null != sideView) {
            sideView.setIsInSidePanel(enable);
        }
    }

    /**
     * Rebuilds the adapter's list from getVisiblePages using cached or newly inflated views. It
     * sets the side panel's weight, highlight and listener, and records where currentPage sits in
     * currentIndex. It then moves the pager there without animation and gives the change listener
     * that position. Swiping is allowed only when more than one page is listed. For About, the
     * change listener is detached while the pager is reset and rebuilt.
     */
    final void refreshPageViews() {
        Log.v(LOG_TAG, "setRelatedViewsToAdapter: view = " + currentPage);
        if (PageType.About == currentPage) {
            // disable page listener
            pager.setOnPageChangeListener(null);
            // Jumping to item 0 while no listener is attached keeps this reset from reaching the
            // page change handler.
            pager.setCurrentItem(0, false);
        }

        pagerAdapter.clearViews();

        // currentIndex stays 0 when currentPage is null or missing from the list.
        currentIndex = 0;
        ArrayList<PageType> pageList = getVisiblePages(currentPage);
        for (PageType page : pageList) {
            pagerAdapter.addView(getPageView(page));

            if (page == PageType.SidePanel) {
                float pageWeight = ((orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) ? 0.65f
                        : 0.85f);
                pagerAdapter.setPageWeight(pageList.indexOf(page), pageWeight);

                // set location selection
                MediaLocationPanel sideView = (MediaLocationPanel) getController(PageType.SidePanel);
                // The panel highlights the browser's current media source; for other controllers
                // the highlight is left as it was.
                if (null != currentController && currentController instanceof BrowserView) {
                    sideView.setHighlightMediaLocation(((BrowserView) currentController)
                            .getMediaSource());
                }
                // A new listener is made on every rebuild. It reads currentController and
                // currentIndex when an event arrives, so it follows later navigation.
                sideView.setSidePanelListener(new SidePanelActionListener(this));
            }
            Log.v(LOG_TAG, "setRelatedViewsToAdapter: addView = " + page.getName());

            if (page == currentPage) {
                currentIndex = pageList.indexOf(currentPage);
            }
        }

        // update view status
        pagerAdapter.notifyDataSetChanged();

        if (PageType.About == currentPage) {
            // re-enable page listener
            pager.setOnPageChangeListener(pageChangeListener);
        }
        pager.setCurrentItem(currentIndex, false);

        // Keeps the change listener's position in step with the pager after this programmatic
        // move.
        pageChangeListener.setPosition(currentIndex);

        // A single page, such as About or a browser without cloud support, gets no swiping.
        if (pageList.size() == 1) {
            // Disable scrolling when only one view
            pager.setPagingEnabled(false);
        } else {
            // Enable scrolling when there are several views
            pager.setPagingEnabled(true);
        }
    }

    /**
     * Back while the side panel is showing slides the pager to the current page and reports the
     * press as handled. Otherwise it returns false, so the caller handles it.
     */
    public boolean handleBackPressed() {
        boolean isProcessed = false;
        if (pageChangeListener.isSidePanelPosition()) {
            pager.setCurrentItem(currentIndex, true);
            isProcessed = true;
        }
        return isProcessed;
    }
}

/*
 * Drives a top bar view. Its buttons and navigation methods forward action names, prefixed with
 * moduleConfig.moduleName and a dot, to HufHost.callJSFunction, while the title, icon, select-mode
 * and side-panel methods change child views found under rootView. The constructor fixes two lookup
 * tables: button ids to action names for the shared click listener, and view or path keys to
 * localized title strings. currentTitle, currentFilter and sidePanelOpen persist across calls, so
 * setRootView, reset and exitSelectMode can reapply them to a new or restored view.
 * setModuleConfig must come before any navigation call or button click, and setRootView before any
 * method that touches views.
 */
package com.torletro.widget;

import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.layout.ViewLayoutManager;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.HashMap;

public class TopBar {
    // View variables
    private MediaFilter currentFilter = MediaFilter.All;
    /**
     * Popup references; closeAllPopups detaches each one from its parent and clears it.
     */
    private View popupContainer = null;
    private View dialogView = null;
    private View menuView = null;

    private View rootView = null;
    private PopupWindow popupWindow = null;
    /**
     * Last state passed to setSidePanelOpen; the arrow's click listener reads it at click time,
     * not at wiring time.
     */
    boolean sidePanelOpen;

    /**
     * View id to action name; clickListener appends the name to the module prefix.
     */
    SparseArray<String> buttonActions = null;

    HufHost host = null;
    ModuleConfig moduleConfig = null;
    /**
     * Last title shown by setTitle, after label lookup; exitSelectMode, reset and setRootView show
     * it again.
     */
    private String currentTitle = "";
    /**
     * Title keys mapped to localized labels; any key not in the map is shown as it was passed.
     */
    private HashMap<String, String> titleLabels = null;

    static final String LOG_TAG = TopBar.class.getSimpleName();

    public TopBar(HufHost host) {
        this.host = host;
        if (buttonActions == null) {
            buttonActions = new SparseArray<String>();
            // Only these two ids go through clickListener; the other buttons get their own
            // listeners in setRootView.
            buttonActions.put(R.id.TopBackButton, "backBtnClicked");
            buttonActions.put(R.id.TopImageButtonHomePage, "homeBtnClicked");
        }

        if (titleLabels == null) {
            titleLabels = new HashMap<String, String>();

            // Labels are read from resources once, here, so the map holds the strings current at
            // construction. Several keys share a label: every playlist key, local or cloud, maps
            // to R.string.Playlist.
            titleLabels.put("id_medialibrary_video_localmedia", this.host.getResources().getString(R.string.Video));
            titleLabels.put("id_medialibrary_video_playlist", this.host.getResources().getString(R.string.Playlist));
            titleLabels.put("id_medialibrary_image_localmedia", this.host.getResources().getString(R.string.Photo));
            titleLabels.put("id_medialibrary_image_playlist", this.host.getResources().getString(R.string.Playlist));
            titleLabels.put("id_medialibrary_music_localmedia_album", this.host.getResources().getString(R.string.Album));
            titleLabels.put("id_medialibrary_music_localmedia_all", this.host.getResources().getString(R.string.Songs));
            titleLabels.put("id_medialibrary_music_localmedia_artist", this.host.getResources().getString(R.string.Artist));
            titleLabels.put("id_medialibrary_music_playlist", this.host.getResources().getString(R.string.Playlist));

            // Cloud entries mix path-style keys for video and photo with id-style keys for the
            // playlists and music views.
            titleLabels.put("/PDVD/video/", this.host.getResources().getString(R.string.Video));
            titleLabels.put("id_cloud_playlists_video", this.host.getResources().getString(R.string.Playlist));
            titleLabels.put("/PDVD/photo/", this.host.getResources().getString(R.string.Photo));
            titleLabels.put("id_cloud_playlists_photo", this.host.getResources().getString(R.string.Playlist));
            titleLabels.put("id_cloud_music_media_album", this.host.getResources().getString(R.string.Album));
            titleLabels.put("id_cloud_music_media_all", this.host.getResources().getString(R.string.Songs));
            titleLabels.put("id_cloud_music_media_artist", this.host.getResources().getString(R.string.Artist));
            titleLabels.put("id_cloud_playlists_music", this.host.getResources().getString(R.string.Playlist));

            titleLabels.put("Home_Media", this.host.getResources().getString(R.string.Home_Media));
        }
    }

    public final void showLocal() {
        // Reuses the module's current filter, where showHome uses initialFilter instead; both need
        // setModuleConfig first.
        showNavigation(new Navigation("local", moduleConfig.currentFilter));
    }

    public final void showHome() {
        showNavigation(new Navigation("home", moduleConfig.initialFilter));
    }

    public final void showCloudMedia(MediaType m) {
        // The Folder filter is recorded locally whatever the media type.
        setFilter(MediaFilter.Folder);

        // Example: MediaType.Music sends "cloudAlbum", while Video and Photo both send
        // "cloudFolder".
        String cloudFolder = m == MediaType.Music ? "cloudAlbum" : "cloudFolder";
        HufHost.callJSFunction(host, moduleConfig.moduleName + ".viewBySelected", new String[] {cloudFolder});
    }

    public final void refreshContent() {
        // Passes null as the argument array, unlike the view-selection calls.
        HufHost.callJSFunction(host, moduleConfig.moduleName + ".refreshBtnClicked", null);
    }

    private void showNavigation(Navigation nav) {
        // The filter is stored locally before the view name is sent; a null filter leaves
        // currentFilter unchanged (see setFilter).
        setFilter(nav.filter);
        HufHost.callJSFunction(host, moduleConfig.moduleName + ".viewBySelected", new String[] {nav.viewName});
    }

    public final void setModuleConfig(ModuleConfig config) {
        moduleConfig = config;
    }

    public final void closeAllPopups() {
        Log.i(LOG_TAG, "closeAllPopup");
        // A popup that exists but is not showing is neither dismissed nor cleared.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        if (popupContainer != null) {
            // Each view is removed from whatever ViewGroup holds it before its reference is
            // dropped, so it does not stay attached on screen.
            if (popupContainer.getParent() != null) {
                ((ViewGroup) popupContainer.getParent()).removeView(popupContainer);
            }
            popupContainer = null;
        }

        if (dialogView != null) {
            if (dialogView.getParent() != null) {
                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
            }
            dialogView = null;
        }

        if (menuView != null) {
            if (menuView.getParent() != null) {
                ((ViewGroup) menuView.getParent()).removeView(menuView);
            }
            menuView = null;
        }
    }

    public final void applyModule() {
        if (moduleConfig != null) {
            Log.i(LOG_TAG, "setModule");
        }
    }

    private void setFilter(MediaFilter filter) {
        // Null is ignored, so the last non-null filter persists.
        if (filter != null) {
            currentFilter = filter;
        }
    }

    public final void setTitle(String text) {
        Log.i(LOG_TAG, "setTitle: [" + text + "]");
        // Needs setRootView first. A layout without the title view skips the update and leaves
        // currentTitle as it was.
        TextView titleView = (TextView) rootView.findViewById(R.id.TopTextViewTitle);
        if (titleView != null) {
            // Example: "id_cloud_music_media_album" shows R.string.Album, while any other unmapped
            // text, including "", is shown as passed. The result goes through Html.fromHtml, so
            // markup in it is rendered as styled text.
            String title = titleLabels.get(text);
            currentTitle = title != null ? title : text;
            titleView.setText(Html.fromHtml(currentTitle));
        }
    }

    public final void setTitleIcon(int icon) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.TopTitleIcon);
        if (imageView != null) {
            // -1 means no icon and hides the view with GONE, freeing its space; any other value is
            // used as a drawable resource id.
            if (icon == -1) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(icon);
            }
        }
    }

    public final void enterSelectMode() {
        // The temporary title goes only to the view, not to currentTitle, so exitSelectMode can
        // put the previous title back.
        TextView title = (TextView) rootView.findViewById(R.id.TopTextViewTitle);
        if (title != null) {
            title.setText(host.getResources().getString(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.string.Select_items));
            // Hides the combined layout and the left button group, and shows the cancel layout;
            // INVISIBLE, unlike GONE, keeps the left group's space in the layout.
            rootView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.GONE);
            rootView.findViewById(R.id.TopButtonLeftGroup).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.VISIBLE);
        }
    }

    public final void exitSelectMode() {
        TextView title = (TextView) rootView.findViewById(R.id.TopTextViewTitle);
        if (title != null) {
            // Re-renders the stored title and reverses each visibility change made by
            // enterSelectMode.
            title.setText(Html.fromHtml(currentTitle));
            rootView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.TopButtonLeftGroup).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.GONE);
        }
    }

    public final void reset() {
        Log.i(LOG_TAG, "reset");
        Log.i(LOG_TAG, "initData");
        applyModule();
        // Reapplies stored state; setTitle runs the label lookup again on currentTitle, which
        // already holds a resolved label or raw text.
        setFilter(currentFilter);
        setTitle(currentTitle);
        Log.i(LOG_TAG, "initData END");
    }

    /**
     * Maps these element-name strings to view ids, and compareTo == 0 acts as plain string
     * equality. Example: both "this.doms.topArrowButton" and "this.doms.invisibleTopArrowButton"
     * give R.id.TopButtonArrow; any unmatched name gives -1.
     */
    public static int getViewId(String jsViewId) {
        Log.i(LOG_TAG, "getViewIdByString: " + jsViewId);
        if (jsViewId.compareTo("this.doms.topBackDiv") == 0) {
            return R.id.TopLayoutBackButton;
        } else if (jsViewId.compareTo("this.doms.topDetailTitle") == 0) {
            return R.id.TopTextViewTitle;
        } else if (jsViewId.compareTo("this.doms.topHomeDiv") == 0) {
            return R.id.TopImageButtonHomePage;
        } else if (jsViewId.compareTo("this.doms.topSelectCheck") == 0) {
            return R.id.TopButtonSelectCheck;
        } else if (jsViewId.compareTo("this.doms.topArrowButton") == 0 || jsViewId.compareTo("this.doms.invisibleTopArrowButton") == 0) {
            return R.id.TopButtonArrow;
        } else {
            return -1;
        }
    }
    /**
     * Shared by the back and home buttons, with the view id picking the action. For example, the
     * back button sends moduleName + ".backBtnClicked" with no arguments; ids missing from
     * buttonActions do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            String js = buttonActions.get(v.getId());
            if (js != null) {
                HufHost.callJSFunction(host, moduleConfig.moduleName + "." + js, null);
            }
        }
    };

    public final void setRootView(View view) {
        // The identity check means passing the same view again neither rewires listeners nor
        // reapplies state.
        if (rootView != view) {
            Log.i(LOG_TAG, "setRootView");
            rootView = view;

            View root = rootView;
            {
                // Each findViewById here must find its view in the new layout, because the results
                // are used without null checks.
                root.findViewById(R.id.TopBackButton).setOnClickListener(clickListener);
                root.findViewById(R.id.TopImageButtonHomePage).setOnClickListener(clickListener);
                // Select-check and cancel behave the same, both calling
                // host.onCreateOptionsMenu(null), and differ only in their log message.
                root.findViewById(R.id.TopButtonSelectCheck).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Log.i(LOG_TAG, "clicked TopButtonSelectCheck");
                        host.onCreateOptionsMenu(null);
                    }
                });
                root.findViewById(R.id.TopCancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Log.i(LOG_TAG, "clicked TopCancelButton");
                        host.onCreateOptionsMenu(null);
                    }
                });

                HufPalCore core = host.getHufPalCore();
                View arrow = root.findViewById(R.id.TopButtonArrow);
                // The arrow shows only if the core reports isEnableCLCloud or isEnabledDMC;
                // otherwise it is GONE and gets no listener.
                if (core.isEnableCLCloud() || core.isEnabledDMC()) {
                    arrow.setVisibility(View.VISIBLE);
                    arrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // The layout manager is looked up under "HUFLAYOUTMANAGER" on each
                            // click and receives the current sidePanelOpen value.
                            ViewLayoutManager layoutManager = (ViewLayoutManager) host.getJavaScriptInterface("HUFLAYOUTMANAGER");
                            layoutManager.showSidePanel(sidePanelOpen);
                        }
                    });
                } else {
                    arrow.setVisibility(View.GONE);
                }

                // Pushes the stored title and filter onto the newly set view, so a rebuilt page
                // keeps the last title.
                applyModule();
                setTitle(currentTitle);
                setFilter(currentFilter);
            }
        }
    }

    public final void setSidePanelOpen(boolean opened) {
        // The arrow image points left while the panel is open and right while it is closed.
        ImageButton arrow = (ImageButton) rootView.findViewById(R.id.TopButtonArrow);
        if (arrow != null) {
            if (opened) {
                arrow.setImageResource(R.drawable.state_top_btn_arrow_left);
            } else {
                arrow.setImageResource(R.drawable.state_top_btn_arrow_right);
            }
        }
        // Stored even when the arrow view is missing, so the next arrow click still passes the
        // latest state.
        sidePanelOpen = opened;
    }
}

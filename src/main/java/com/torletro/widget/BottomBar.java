/*
 * Builds the host activity's bottom button bar, swaps it by style name, and routes its taps either
 * to JavaScript or to Java listeners. A static style name selects one ButtonSet from styleMap.
 * showBottomBar inflates that set's layout into the root view's bottom bar container, marks the
 * remembered tab, and refreshes the select-all button. Taps go through one of two listeners:
 * clickListener handles action buttons, and viewListener records the chosen tab and asks script to
 * switch views. A separate popup list is filled from JSON arrays, opens above the last tapped
 * action button, and reports the picked row by its position. The style name and selected tab id
 * are static, so every instance shares them.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BottomBar {
    private static final String TAG = BottomBar.class.getSimpleName();
    /**
     * Id of the tab last chosen in a tab-style bar. It is static, so it survives a rebuild or a
     * new instance. The value -1 means no tab is remembered, and showBottomBar then selects
     * bundle.firstId.
     */
    static int selectedViewId = -1;
    /**
     * Key into styleMap, set through setBottomBarStyle. A key with no entry leaves the bar empty
     * and logs an error.
     */
    private static String bottomBarStyle = "";
    HufHost host = null;
    private View styleView = null;
    PopupWindow popupWindow = null;
    /**
     * Button view id to the action string passed to script. Both btn_songs and btn_group_all send
     * "All".
     */
    SparseArray<String> actionMap = new SparseArray<String>();
    private ArrayList<String> listItems = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter = null;
    /**
     * Id of the last button handled by clickListener. The popup list is placed above this button
     * and disables it while the popup is open.
     */
    int lastClickedId = -1;
    /**
     * Script object name, prefixed to every function name passed to CallJSFunction.
     */
    String jsObjectName = "";
    private boolean visible = false;
    private View rootView = null;
    DialogEventListener bottomListListener = null;
    /**
     * Style name to button set. It is filled once in the constructor and only read after that.
     */
    private Map<String, ButtonSet> styleMap = new HashMap<String, ButtonSet>();
    /**
     * Chooses whether the select-all button shows "Select All" with tag selAll, or "Deselect All"
     * with tag deSelAll.
     */
    private boolean allSelected = true;
    /**
     * In the playlist context style, a count of 2 or more hides the rename button.
     */
    private int selectedCount = 0;
    TriggerListener uploadListener = null;
    ActionListener saveListener = null;
    ControlBarCallback cloudListener = null;

    public BottomBar(HufHost host) {
        this.host = host;
		actionMap.put(R.id.btn_selectall, "selAll");
		actionMap.put(R.id.btn_delete, "delete");
		actionMap.put(R.id.btn_shareto, "shareTo");
		actionMap.put(R.id.btn_playto, "playTo");
		actionMap.put(R.id.btn_add_to, "addPL");
		actionMap.put(R.id.btn_rename, "renamePL");
		actionMap.put(R.id.btn_saveto, "saveTo");
		
		actionMap.put(R.id.btn_playlists, "playlist");
		actionMap.put(R.id.btn_artists, "Artist");
		actionMap.put(R.id.btn_albums, "Album");
		actionMap.put(R.id.btn_songs, "All");
		
		actionMap.put(R.id.btn_folder, "local");

		actionMap.put(R.id.btn_group_all, "All");
		actionMap.put(R.id.btn_group_date, "Date");
		
		actionMap.put(R.id.btn_group_remote_all, "remoteAll");
		actionMap.put(R.id.btn_group_remote_folder, "remoteFolder");
		
		actionMap.put(R.id.btn_cloud_albums, "cloudAlbum");
		actionMap.put(R.id.btn_cloud_artists, "cloudArtist");
		actionMap.put(R.id.btn_cloud_songs, "cloudAll");
		actionMap.put(R.id.btn_cloud_folder, "cloudFolder");
		actionMap.put(R.id.btn_cloud_playlists, "cloudPlaylists");
		
		actionMap.put(R.id.btn_cloud_group_all, "cloudGroupAll");
		actionMap.put(R.id.btn_cloud_group_date, "cloudGroupDate");
		
		actionMap.put(R.id.btn_play, "play");
		
		// When the core reports play-to as disabled, -1 is handed to ButtonSet in place of the
		// play-to button id, for every style that uses playtoRes.
		int playtoRes = R.id.btn_playto;
		HufPalCore palCore = host.getHufPalCore();
		if( !palCore.isEnabledPlayToDMR() ) {
		    playtoRes = -1;
		}

        // The adapter wraps listItems itself, so the list methods only change that list and then
        // notify the adapter.
        listAdapter = new ArrayAdapter<String>(host, R.layout.bottomdevice_item, listItems);
        // Each entry pairs a layout and a listener with button ids. Action styles use
        // clickListener; tab styles use viewListener, which keeps a selected tab.
        styleMap.put("BottomBarContextMenuDMS", new ButtonSet(R.layout.tabbar_context_menu_dms, clickListener, 
                R.id.btn_selectall, playtoRes, R.id.btn_saveto));
        styleMap.put("BottomBarContextMenuPlaylist", new ButtonSet(R.layout.tabbar_playlist, clickListener,
                R.id.btn_selectall, R.id.btn_delete, R.id.btn_rename));
        styleMap.put("BottomBarMusic", new ButtonSet(R.layout.tabbar_music, viewListener, 
                R.id.btn_albums, R.id.btn_artists, R.id.btn_playlists, R.id.btn_songs));
        styleMap.put("BottomBarContextMenuMusic", new ButtonSet(R.layout.tabbar_context_menu_music, clickListener,
                R.id.btn_selectall, R.id.btn_play, R.id.btn_delete, R.id.btn_shareto, playtoRes, R.id.btn_add_to));
        styleMap.put("BottomBarPhoto", new ButtonSet(R.layout.tabbar_photo, viewListener, 
                R.id.btn_folder, R.id.btn_playlists));
        styleMap.put("BottomBarPhotoGroup", new ButtonSet(R.layout.tabbar_photo_group, viewListener, 
                R.id.btn_group_all, R.id.btn_group_date));
        styleMap.put("BottomBarMusicGroupDMS", new ButtonSet(R.layout.tabbar_music_group_dms, viewListener, 
                R.id.btn_group_remote_all, R.id.btn_group_remote_folder));
        styleMap.put("BottomBarMusicCLCloud", new ButtonSet(R.layout.tabbar_music_cloud, viewListener,
                R.id.btn_cloud_albums, R.id.btn_cloud_artists, R.id.btn_cloud_playlists, R.id.btn_cloud_songs));
        styleMap.put("BottomBarPhotoCLCloud", new ButtonSet(R.layout.tabbar_photo_cloud, viewListener,
                R.id.btn_cloud_folder, R.id.btn_cloud_playlists));
        styleMap.put("BottomBarPhotoCLCloudGroup", new ButtonSet(R.layout.tabbar_photo_cloud_group, viewListener,
                R.id.btn_cloud_group_all, R.id.btn_cloud_group_date));
        
        // With cloud enabled, the photo context menu gets the upload button in place of play.
        int uploadRes = R.id.btn_play;
        if( palCore.isEnableCLCloud() ) {
            uploadRes = R.id.btn_upload;
        }
        styleMap.put("BottomBarContextMenuPhoto", new ButtonSet(R.layout.tabbar_context_menu_photo, clickListener,
                R.id.btn_selectall, uploadRes, R.id.btn_delete, R.id.btn_shareto, playtoRes, R.id.btn_add_to));
        
		styleMap.put("BottomBarContextMenuCloud", new ButtonSet(R.layout.tabbar_context_menu_cloud, clickListener,
                R.id.btn_selectall, R.id.btn_cloud_delete, R.id.btn_saveto, R.id.btn_play));
		styleMap.put("BottomBarContextMenuCloudPlaylistEditing", new ButtonSet(R.layout.tabbar_context_menu_cloud, clickListener,
                R.id.btn_selectall, R.id.btn_saveto, R.id.btn_play));
		styleMap.put("BottomBarContextMenuMusicSyncPlaylist", new ButtonSet(R.layout.tabbar_context_menu_cloud_playlist, clickListener,
                R.id.btn_selectall, R.id.btn_play));
		styleMap.put("BottomBarContextMenuCloudMusicPlaylist", new ButtonSet(R.layout.tabbar_context_menu_cloud_playlist, clickListener,
		        R.id.btn_selectall, R.id.btn_cloud_download_playlist, R.id.btn_cloud_sync_playlist, R.id.btn_play));
		styleMap.put("BottomBarContextMenuCloudPlaylist", new ButtonSet(R.layout.tabbar_context_menu_cloud_playlist, clickListener,
                R.id.btn_selectall, R.id.btn_cloud_download_playlist, R.id.btn_play));
		
		allSelected = true;
		selectedCount = 0;
	}
	
	public final void setUploadListener(TriggerListener listener) {
	    uploadListener = listener;
	}
	
	public final void setSaveListener(ActionListener listener) {
	    saveListener = listener;
	}
	
	public final void setCloudListener(ControlBarCallback listener) {
	    cloudListener = listener;
	}

	/**
	 * Dismisses any open popup before host is cleared, then detaches the inflated bar.
	 */
	public final void release() {
	    if( popupWindow != null ) {
	        popupWindow.dismiss();
	        popupWindow = null;
	    }
	    host = null;
		recycleViews();
	}
	
	/**
	 * Detaches the current style view, if it still has a parent, then empties the bottom bar
	 * container inside the last root view given to showBottomBar.
	 */
	private void recycleViews() {
	    Log.i(TAG, "recycle");
	    if( styleView != null && styleView.getParent() != null ) {
	        ((ViewGroup) styleView.getParent()).removeView(styleView);
	        styleView = null;
		}
		
		if( rootView != null ) {
            ViewGroup rootBar = ((ViewGroup) rootView.findViewById(R.id.layout_bottombar));
            if( rootBar != null ) {
                rootBar.removeAllViews();
            }
		}
	}
	
	public final void setBottomListListener(DialogEventListener listener) {
	    bottomListListener = listener;
	}
	
	/**
	 * Replaces the popup list contents. The input must be JSON array text.
	 */
	public final void setListData(String input) {
		Log.i(TAG, "setBottomListDataProvider(): " + input);
		listItems.clear();
		appendListData(input);
	}
	
	/**
	 * If the text does not parse as a JSON array, nothing is added and the stack trace is printed.
	 * The adapter is notified in either case.
	 */
	public final void appendListData(String input) {
		Log.i(TAG, "appendBottomListDataProvider(): " + input);
		try {
			JSONArray arr = new JSONArray(input);
			for( int i = 0; i < arr.length(); i++ ) {
				listItems.add(arr.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if( listAdapter != null ) {
		    listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Any open popup is dismissed first, so calling with show false only closes it. The height of
	 * testButton is the reference for the vertical space.
	 */
	public final void showBottomListPopup(View testButton, boolean show) {
	    Log.i(TAG, "showHideBottomListPopup(): " + show + " " + styleView);
	    if( popupWindow != null ) {
	        popupWindow.dismiss();
	        popupWindow = null;
	    }
	    if( show ) {
	        final int otherHeight = App.getInteger(R.integer.BottomListPopupShiftPosY);
	        final int _width = host.getResources().getInteger(R.integer.BottomListPopupWidth);
	        final int _height = host.getResources().getInteger(R.integer.BottomListPopupHeight);
			final DisplayMetrics metrics = new DisplayMetrics();
			host.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Treats the resource integers as dp and scales them to pixels. At densityDpi 320 the
			// ratio is 320/160 = 2, so a width of 200 becomes 400 px.
			final int width = (int)(_width * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
			final int height = (int)(_height * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
			
			LayoutInflater layoutInflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View bottomDevicePopup = layoutInflater.inflate(R.layout.bottomdevice_popup, null, false);
			
			ListView list = (ListView) bottomDevicePopup.findViewById(R.id.itemlist);
			list.setAdapter(listAdapter);
			list.setItemsCanFocus(false);
			list.setOnItemClickListener(itemClickListener);
			list.setDividerHeight(0);
			popupWindow = new PopupWindow(bottomDevicePopup, width, height, true);
			
			// A background drawable plus outside-touchable lets a touch outside the popup close
			// it.
			final Drawable bgDraw = new BitmapDrawable(host.getResources());
			popupWindow.setBackgroundDrawable(bgDraw);
			popupWindow.setOutsideTouchable(true);
			
			// The tapped button stays disabled until the dismiss listener enables it again.
			host.findViewById(lastClickedId).setEnabled(false);
			
			int[] pos = new int[2];
			final int screenWidth = host.getHufPalCore().getWidth();
			final int popupWidth = popupWindow.getWidth();
			final int imageWidth = host.getResources().getDrawable(R.drawable.dialog_arrow).getIntrinsicWidth();
			View clickedView = styleView.findViewById(lastClickedId);
			clickedView.getLocationInWindow(pos);
			// True when the button's left edge lies in the left half of the screen width reported
			// by the core.
			boolean isLeft = pos[0] < screenWidth / 2;
			View activityMain = host.findViewById(R.id.activity_main);
			
			// center the popup above the clicked button
			pos[0] = pos[0] + clickedView.getWidth() / 2 - popupWindow.getWidth() / 2;
			
			// Turns the top-based window y into an offset from the bottom, because the popup is
			// shown with BOTTOM gravity. For example, testButton height 1200, button top 1100 and
			// shift 20 give 1200 - 1100 - 20 = 80.
			pos[1] = testButton.getHeight() - pos[1] - otherHeight;
			int popupHeight = popupWindow.getHeight();
			// Shrinks a popup that would be taller than the space above its bottom offset. With
			// height 1200, offset 80 and popup height 1300, the popup height becomes 1120.
			if( popupHeight > testButton.getHeight() - pos[1] ) {
				popupWindow.setHeight(testButton.getHeight() - pos[1]);
			}
			
			// keep the popup on screen and move the arrow by the same amount
			int offsetX = 0;
			// Example: screen 1080, popup 400, centred x 800. The popup overflows by 120, so x
			// becomes 680 and the arrow later moves 120 to the right, toward the button.
			if( pos[0] < 0 ) {
				offsetX = -pos[0];
				pos[0] = 0;
			} else if( pos[0] + popupWidth > screenWidth ) {
				offsetX = (pos[0] + popupWidth) - screenWidth;
				pos[0] = pos[0] - offsetX;
			}
			// For a button in the left half, the popup was pushed right, so the offset is negated
			// to move the arrow left.
			if( isLeft ) {
				if( pos[0] < pos[0] + popupWidth ) {
					offsetX *= -1;
				}
			}
			((RelativeLayout.LayoutParams) popupWindow.getContentView().findViewById(R.id.image_arrow).getLayoutParams()).leftMargin = offsetX + ((popupWidth - imageWidth) / 2);
			// Closing the popup enables the tapped button again and reports onDismiss.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					host.findViewById(lastClickedId).setEnabled(true);
					if( bottomListListener != null ) {
                        bottomListListener.onDismiss();
					}
				}
			});
			// onConfirm fires before the popup is shown.
			if( bottomListListener != null ) {
			    bottomListListener.onConfirm();
			}
			// x and y are offsets from the bottom-left corner of activity_main.
			popupWindow.showAtLocation(activityMain, Gravity.BOTTOM | Gravity.LEFT, pos[0], pos[1]);
		}
	}

	/**
	 * Stores the root view and script name for recycleViews and the click handlers. The container
	 * is always emptied. With show false nothing is added, but the listener is still told.
	 */
	public final void showBottomBar(boolean show, View rootView, String _jsObj) {
	    Log.i(TAG, "showHideBottomBar(): " + show);
        this.rootView = rootView;
	    this.visible = show;
		this.jsObjectName = _jsObj;
		ViewGroup bottomBar = (ViewGroup)this.rootView.findViewById(R.id.layout_bottombar);
		if( bottomBar != null ) {
		    bottomBar.removeAllViews();
			View view = null;
			if( visible ) {
    		    // Clears any view left over from an earlier style before the new layout is
    		    // inflated.
    		    recycleViews();
    		    Log.i(TAG, "getView: " + bottomBarStyle);
				final ButtonSet bundle;
				final View clickedView;
				if( styleMap.get(bottomBarStyle) == null ) {
				    Log.e(TAG, "It can not find specific style, check codes");
				    view = null;
				} else {
				    bundle = styleMap.get(bottomBarStyle);
				    // Inflated with the application context rather than host.
				    clickedView = ((LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(bundle.groupId, null, false);
				 // Only tab sets, where canClick returns true, mark a selection. The remembered id
				 // is used if this layout contains it; otherwise firstId is selected and also
				 // becomes the remembered id.
				 if( bundle.clickListener.canClick() ) {
                    if( BottomBar.selectedViewId != -1 ) {
                        View fakeView = clickedView.findViewById(BottomBar.selectedViewId);
                        if( fakeView == null ) {
                            BottomBar.selectedViewId = bundle.firstId;
                            clickedView.findViewById(bundle.firstId).setSelected(true);
                        } else {
                            fakeView.setSelected(true);
                        }
                    } else {
                        // With no remembered id, firstId is selected but not stored.
                        clickedView.findViewById(bundle.firstId).setSelected(true);
                    }
				 }
				 bundle.showButtons(clickedView);
				 styleView = clickedView;
				 // Runs after styleView is assigned, because it looks up the select-all button
				 // inside styleView.
				 updateSelectAllButton();
				 view = styleView;
			   }

			   if( view != null ) {
                   bottomBar.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			   }
			}
			// The listener gets the visibility and style whenever the container exists, even when
			// no view was added.
			if( bottomListListener != null ) {
			    bottomListListener.showMessage(visible, bottomBarStyle);
			}
		}
	}

	/**
	 * canClick returns false, so action bars never mark a selected button.
	 */
	private ConditionalClickListener clickListener = new ConditionalClickListener() {
	    @Override
        public boolean canClick() {
            return false;
        }
        @Override
        public void onClick(View view) {
            // Stored before dispatch, so that showBottomListPopup opens above this button.
            lastClickedId = view.getId();
            
            // Upload, save, playlist download and playlist sync go only to their Java listeners;
            // the other buttons go to script.
            switch( lastClickedId ) {
            case R.id.btn_upload:
                if( uploadListener != null ) {
                    uploadListener.onTrigger();
                }
                break;
            case R.id.btn_saveto:
                if( saveListener != null ) {
                    saveListener.onAction();
                }
                break;
            case R.id.btn_cloud_download_playlist:
                if( cloudListener != null ) {
                    cloudListener.onShow();
                }
                break;
            case R.id.btn_cloud_sync_playlist:
                if( cloudListener != null ) {
                    cloudListener.onHide();
                }
                break;
            case R.id.btn_cloud_delete:
                if( cloudListener != null ) {
                    cloudListener.onReset();
                }
            default:
                // args stays null for ids not in actionMap, and the script function is still
                // called.
                String[] args = null;
                if( actionMap.get(view.getId()) != null ) {
                    args = new String[] { actionMap.get(view.getId()) };
                }
                // Select-all sends its tag, selAll or deSelAll as set by updateSelectAllButton,
                // and falls back to selAll when no tag is set.
                if( lastClickedId == R.id.btn_selectall ) {
                    Object tagData = view.getTag();
                    args = new String[] { (String) ((tagData == null) ? "selAll" : tagData) };
				}
            	host.CallJSFunction(jsObjectName + ".onBottomBarItemClickListener", args);
                break;
            }
        }
    };
	
    private ConditionalClickListener viewListener = new ConditionalClickListener() {
        @Override
        public boolean canClick() {
            return true;
        }
        
		@Override
		public void onClick(View view) {
		    // Stored even for ids without an action, so the next rebuild selects this tab again.
		    BottomBar.selectedViewId = view.getId();
			if( actionMap.get(view.getId()) != null ) {
				String[] args = new String[] { actionMap.get(view.getId()) };
	        	host.CallJSFunction(jsObjectName + ".viewBySelected", args);
			}
		}
	};
	
	/**
	 * Only stores the name; the bar changes at the next showBottomBar.
	 */
	public static void setBottomBarStyle(String style) {
	    Log.v(TAG, "setBottomBarStyle: " + style);
	    BottomBar.bottomBarStyle = style;
	}

	public final boolean isVisible() {
		return visible;
	}
	
	public static String getBottomBarStyle() {
	    return bottomBarStyle;
	}
	
	/**
	 * The next showBottomBar selects firstId without remembering it.
	 */
	public static void resetSelectedViewId() {
	    BottomBar.selectedViewId = -1;
	}
	
	private void updateSelectAllButton() {
	    if( styleView != null ) {
	        final View bottomButton = styleView.findViewById(R.id.btn_selectall);
	        if( bottomButton != null ) {
	            // Matched with contains, so any style name that includes this text qualifies.
	            if( bottomBarStyle.contains("BottomBarContextMenuPlaylist") ) {
	                if( selectedCount >= 2 ) { // hide
	                    styleView.findViewById(R.id.btn_rename).setVisibility(View.GONE);
	                } else { // show
	                    styleView.findViewById(R.id.btn_rename).setVisibility(View.VISIBLE);
	                }
	            }
	            
	            TextView label = (TextView) bottomButton.findViewById(R.id.select_text);
	            ImageView icon = (ImageView) bottomButton.findViewById(R.id.select_icon);
	            if( allSelected ) {
	                bottomButton.setTag("selAll");
	                icon.setImageResource(R.drawable.state_tab_selectall);
	                label.setText(host.getString(R.string.Select_All));
	            } else {
	                bottomButton.setTag("deSelAll");
	                icon.setImageResource(R.drawable.state_tab_de_selectall);
	                label.setText(host.getString(R.string.Deselect_All));
	            }
	        }
	    }
	}
	
	/**
	 * The button updates right away if a bar is inflated; otherwise the state waits for the next
	 * showBottomBar.
	 */
	public final void setSelectAllState(boolean allSelected, int count) {
	    this.allSelected = allSelected;
	    this.selectedCount = count;
	    updateSelectAllButton();
	}
	
	/**
	 * Acts only while a context-menu style is visible, and calls the host's onCreateOptionsMenu
	 * with null.
	 */
	public final void refreshContextMenu() {
	    if( bottomBarStyle.contains("ContextMenu") && visible ) {
	        host.onCreateOptionsMenu(null);
	    }
	}
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Sends the row position as a string, for example "2" for the third row.
            String[] args = new String[] { String.valueOf(pos) };
        	host.CallJSFunction(jsObjectName + ".onBottomListViewClickListener", args);
            if( popupWindow != null ) {
                // Dismissing fires the dismiss listener, which enables the tapped button again.
                popupWindow.dismiss();
            }
        }
    };
}

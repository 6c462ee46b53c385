/*
 * Wires the media-server settings page to a JavaScript controller and mirrors the controller's
 * answers back into the views. activate attaches click listeners that call
 * huf.DMSSettingController functions through HufHost.callJSFunction. The controller, or the
 * listeners themselves, then call the @JavascriptInterface methods, which post view updates to the
 * UI thread. Each of those updates also records the label text, the switch selection or the layout
 * visibility in the three sparse maps. postConfigChanged replays those maps onto the current root
 * view, so the page can be rebuilt without asking JavaScript again.
 */
package com.torletro.layout;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

public class DMSSettingLayout extends BasePage {
	static final String TAG = DMSSettingLayout.class.getSimpleName();
	/**
	 * Maps a view id to the last string a callback wrote into that TextView. It is a raw
	 * SparseArray, so postConfigChanged casts each value back to String.
	 */
	private SparseArray textValues = new SparseArray();
	/**
	 * Maps a switch view id to the selected state last applied by a toggle callback.
	 */
	SparseBooleanArray checkStates = new SparseBooleanArray();
	/**
	 * Maps a layout id to a View visibility constant; only toggleDMSSettingEnable fills it.
	 */
	SparseIntArray visibilities = new SparseIntArray();

	public DMSSettingLayout(HufHost hufHost) {
		super(hufHost, PageType.DMSSetting);
	}

	@Override
	public int getBGDrawable() {
		return R.drawable.medialocation_bg;
	}

	@Override
	public void activate() {
		// Without a root view nothing is wired. Each later call sets every listener again,
		// replacing the previous one.
		View root = getRootView();
		if (root == null)
			return;

		/* TopBar event */
		root.findViewById(R.id.TopBackButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.backBtnClicked", null);
					}
				});
		
		// When CONFIG_ENABLE_DMS is false, the DMS row is hidden and its enable and clear-list
		// listeners are never attached.
		if( App.getConfigBoolean(R.bool.CONFIG_ENABLE_DMS)){
			/* DMS enable button */
			root.findViewById(R.id.DMSSettingPageDMSButton).setVisibility(View.VISIBLE);
			root.findViewById(R.id.DMSSettingPageEnableButton).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setDMS", null);
					}
			});

			/* Clean all allow list */
			root.findViewById(R.id.DMSSettingPageClearListButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.onCleanAllowListClick", null);
				}
			});
		}else{
			/* DMS enable button */
			root.findViewById(R.id.DMSSettingPageDMSButton).setVisibility(View.GONE);
		}
		
		/* Friendly name button */
		root.findViewById(R.id.DMSSettingPageFriendlyNameButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setFriendlyName", null);
					}
			});
		
		// Only this lookup is null-checked, so a layout without the DMR button is tolerated here.
		// The button gets a visibility from CONFIG_ENABLE_DMR but no listener.
		View vDMRBtn = root.findViewById(R.id.DMSSettingPageDMRButton);
		if (vDMRBtn != null) {
			boolean isDMR = App.getConfigBoolean(R.bool.CONFIG_ENABLE_DMR);
			vDMRBtn.setVisibility(isDMR ? View.VISIBLE : View.GONE);
		}

		/* Network information button */		
		{
			// The listener is attached only while the button is shown; when CONFIG_NETWORK_INFO is
			// off, the button is hidden and stays without one.
			View networkInfoBtn = root.findViewById(R.id.NetworkInformationButton);
			if (App.getConfigBoolean(R.bool.CONFIG_NETWORK_INFO)) {
				networkInfoBtn.setVisibility(View.VISIBLE);
				networkInfoBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.networkInformationClick", null);
					}
				});
			} else {
				networkInfoBtn.setVisibility(View.GONE);
			}
		}

		/* Setting */
		// DMS:
		root.findViewById(R.id.DMSSettingEnable).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The switch flips its selection at once, before JavaScript answers. Its own view
				// id goes as a string parameter, and toggleDMSSettingEnable sets the state again
				// with whatever value it later receives.
				view.setSelected(!view.isSelected());
				String params[] = new String[] { String.valueOf(R.id.DMSSettingEnable) };
				HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setDMS", params );
			}
		});
		
		// DMR:
		root.findViewById(R.id.DMSSettingRendererEnable).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same pattern as the DMS switch: flip locally, then pass this switch's id to
				// setDMR. The label is updated only through toggleRendererEnable.
				view.setSelected(!view.isSelected());
				String params[] = new String[] { String.valueOf(R.id.DMSSettingRendererEnable) };
				HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setDMR", params );
			}
		});
		
		// Music:
		root.findViewById(R.id.DMSSettingMusicEnable).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The target state is the inverse of the current selection, read before anything
				// changes. The JS call carries no arguments, and toggleMusicEnable is then called
				// directly so the view and saved state follow without waiting on JavaScript.
				// Example: selected is true, so enabled is false and the label becomes the Disable
				// string.
				boolean enabled = !view.isSelected();
				HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setShareAudio", null);
				toggleMusicEnable(enabled);
			}
		});
		
		// Photo:
		root.findViewById(R.id.DMSSettingPhotoEnable).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same order as the music switch, with setShareImage and togglePhotoEnable.
				boolean enabled = !view.isSelected();
				HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setShareImage", null);
				togglePhotoEnable(enabled);
			}
		});
		
		// Video:
		root.findViewById(R.id.DMSSettingVideoEnable).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same order as the music switch, with setShareVideo and toggleVideoEnable.
				boolean enabled = !view.isSelected();
				HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setShareVideo", null);
				toggleVideoEnable(enabled);
			}
		});
		
	}

	@Override
	public void postConfigChanged() {
		// Restores saved texts first, such as the friendly name, the SSID and each Enable/Disable
		// label. The loop walks keys by index, so every id saved through saveText is rewritten
		// exactly once.
		for (int i = 0; i < textValues.size(); i++) {
			int textId = textValues.keyAt(i);
			TextView tv = (TextView)getRootView().findViewById(textId);
			tv.setText((String)textValues.get(textId));
		}

		Log.v(TAG, "restoreAllSwitchButtonConfig");
		// Reapplies each switch selection recorded by the toggle callbacks.
		for (int i = 0; i < checkStates.size(); ++i) {
			int key = checkStates.keyAt(i);
			getRootView().findViewById(key).setSelected(checkStates.get(key));
		}
		
		// Reapplies recorded visibilities, currently only the DMS details layout.
		for (int i = 0; i < visibilities.size(); ++i) {
			int key = visibilities.keyAt(i);
			getRootView().findViewById(key).setVisibility(visibilities.get(key));
		}		
	}

	/* Event called from JavaScript */	
	@JavascriptInterface
	public void toggleVideoEnable(final boolean enabled) {
		// JavaScript may call this off the UI thread, so the view work is posted. The flag picks
		// the Enable or Disable string, that string and the flag go to the label and the switch,
		// and both are stored so postConfigChanged can replay them.
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "toggleVideoEnable: " + enabled);
				View vSwitchBtn = getRootView().findViewById(R.id.DMSSettingVideoEnable);				
				TextView tv = (TextView)getRootView().findViewById(R.id.textViewDMSSettingPageVideoResult);
				String strState = enabled ?
								  mHufHost.getResources().getString(R.string.Enable) :
								  mHufHost.getResources().getString(R.string.Disable);								  
				tv.setText( strState );
				vSwitchBtn.setSelected( enabled );
				saveText(R.id.textViewDMSSettingPageVideoResult, strState);
				checkStates.put(R.id.DMSSettingVideoEnable, enabled);
			}
		});
	}

	/* Event called from JavaScript */
	@JavascriptInterface
	public void toggleRendererEnable(final boolean enabled) {
		// Same steps as toggleVideoEnable, for the renderer switch and its result label.
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "toggleRendererEnable: " + enabled);
				View vSwitchBtn = getRootView().findViewById(R.id.DMSSettingRendererEnable);				
				TextView tv = (TextView)getRootView().findViewById(R.id.textViewDMSSettingPageMediaRendererResult);
				String strState = enabled ?
								  mHufHost.getResources().getString(R.string.Enable) :
								  mHufHost.getResources().getString(R.string.Disable);								  
				tv.setText( strState );
				vSwitchBtn.setSelected( enabled );
				saveText(R.id.textViewDMSSettingPageMediaRendererResult, strState);
				checkStates.put(R.id.DMSSettingRendererEnable, enabled);
			}
		});
	}

	/* Event called from JavaScript */
	@JavascriptInterface
	public void togglePhotoEnable(final boolean enabled) {	
		// Same steps as toggleVideoEnable, for the photo switch and its result label.
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "togglePhotoEnable: " + enabled);
				View vSwitchBtn = getRootView().findViewById(R.id.DMSSettingPhotoEnable);				
				TextView tv = (TextView)getRootView().findViewById(R.id.textViewDMSSettingPagePhotoResult);
				String strState = enabled ?
								  mHufHost.getResources().getString(R.string.Enable) :
								  mHufHost.getResources().getString(R.string.Disable);
				tv.setText( strState );
				vSwitchBtn.setSelected( enabled );
				saveText(R.id.textViewDMSSettingPagePhotoResult, strState);
				checkStates.put(R.id.DMSSettingPhotoEnable, enabled);
			}
		});		
	}

	/* Event called from JavaScript */
	@JavascriptInterface
	public void toggleMusicEnable(final boolean enabled) {		
		// Same steps as toggleVideoEnable, for the music switch and its result label.
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "toggleMusicEnable: " + enabled);
				View vSwitchBtn = getRootView().findViewById(R.id.DMSSettingMusicEnable);				
				TextView tv = (TextView)getRootView().findViewById(R.id.textViewDMSSettingPageMusicResult);
				String strState = enabled ?
								  mHufHost.getResources().getString(R.string.Enable) :
								  mHufHost.getResources().getString(R.string.Disable);								  
				tv.setText( strState );
				vSwitchBtn.setSelected( enabled );
				saveText(R.id.textViewDMSSettingPageMusicResult, strState);
				checkStates.put(R.id.DMSSettingMusicEnable, enabled);
			}
		});		
	}

	/* Event called from JavaScript */
	@JavascriptInterface
	public void toggleDMSSettingEnable(final boolean enabled) {	
		// Besides the label and switch, this callback shows or hides the whole details layout, so
		// disabling DMS collapses the per-media switches.
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "toggleDMSSettingEnable: " + enabled);
				View vSwitchBtn = getRootView().findViewById(R.id.DMSSettingEnable);				
				TextView tv = (TextView)getRootView().findViewById(R.id.textViewDMSSettingPageEnableResult);
				String strState = enabled ?
						  		  mHufHost.getResources().getString(R.string.Enable) :
						  		  mHufHost.getResources().getString(R.string.Disable);								  
				tv.setText( strState );
				vSwitchBtn.setSelected(enabled);
				saveText(R.id.textViewDMSSettingPageEnableResult, strState);
				checkStates.put(R.id.DMSSettingEnable, enabled);

				int visibility = (enabled) ?
						View.VISIBLE : View.GONE;
				getRootView().findViewById(R.id.layoutDMSSettingDetails).setVisibility(visibility);
				// Stored so that a rebuilt view keeps the details layout in the same shown or
				// hidden state.
				visibilities.put(R.id.layoutDMSSettingDetails, visibility);
			}
		});		
	}
	
	/* Event called from JavaScript */
	@JavascriptInterface
	public void setFriendlyName(final String strName) {
		// Shows the name JavaScript supplies and saves it for replay after a configuration change.
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				TextView dmsName = (TextView)getRootView().findViewById(R.id.textViewDMSSettingPageFriendlyName);
				dmsName.setText(strName);
				saveText(R.id.textViewDMSSettingPageFriendlyName, strName);
			}
		});	
	}
	
	/**
	 * A later call for the same id replaces the earlier text; only the newest value is replayed.
	 */
	private void saveText(int id, String text) {
		textValues.put(id, text);
	}

	/**
	 * Only deselects the view and skips a missing id. checkStates keeps its entry, and
	 * postConfigChanged reapplies that saved value.
	 */
	public void clearCheckBox(final int viewId) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (getRootView().findViewById( viewId ) != null )
					getRootView().findViewById(viewId).setSelected(false);
			}
		});
	}
	
	/**
	 * Writes the SSID into the network information label and saves it for replay.
	 */
	public void setNetworkInformationTextViewUI(final String SSID) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				TextView dmsName = (TextView)getRootView().findViewById(R.id.textViewNetworkInformationSSID);
				dmsName.setText(SSID);
				saveText(R.id.textViewNetworkInformationSSID, SSID);
			}
		});	
	}
}

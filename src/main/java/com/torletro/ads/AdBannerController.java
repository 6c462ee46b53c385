/*
 * Drives one banner ad inside a host view: attachToParent records the parent and resource ids,
 * bindAdView hooks up the ad listener and close button, and showAd and hideAd switch the ad
 * layout's visibility through App.runOnUiThread. requestState, adVisible, paused and
 * refreshPending are shared by the listener, the show and hide calls and the refresh timer.
 * Closing the ad hides it and starts a timer whose task calls showAd(false) to load or reveal it
 * again. attachToParent must come before bindAdView, which throws while no parent is set.
 */
package com.torletro.ads;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torletro.huf4android.App;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.ProductActivation;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class AdBannerController {
    static final String logTag = AdBannerController.class.getSimpleName();
    View.OnClickListener onCloseClickListener;

	public AdBannerController() {
		parentView = null;
		requestState = AdRequestState.NOT_REQUEST;
		refreshPending = false;
		paused = false;
		adVisible = false;
		refreshTimer = null;
	}
    private int adViewId;
    private AdListener adListener = new AdListener() {
        @Override
        public final void onAdFailedToLoad(int errorCode) {
            Log.v(logTag, "onAdFailedToLoad: "+errorCode);
            View adLayout = getAdLayout();
            if (adLayout!=null) { // null if detached from parent
                // Resetting to NOT_REQUEST makes the next showAd call issue a fresh loadAd.
                requestState = AdRequestState.NOT_REQUEST;
                adLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public final void onAdLoaded() {
            Log.v(logTag, "onAdLoaded");
            View adLayout = getAdLayout();
            if (adLayout!=null) { // null if detached from parent
                requestState = AdRequestState.REQUEST_LOADED;
                // A loaded ad stays hidden unless it is wanted and the app is not paused;
                // requestState still records REQUEST_LOADED, so a later showAd only reveals it.
                if (AdBannerController.this.adVisible && !AdBannerController.this.paused) {
                    adLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

	private View parentView;

	public final void attachToParent(View parentView) {
        // Moving to a different parent first detaches the old one, which hides its layout and
        // destroys its AdView when they are found.
        if (this.parentView != null && this.parentView != parentView) {
            detachFromParent(this.parentView);
        }
        this.parentView = parentView;
        layoutId = R.id.layout_advertisement;
        adViewId = R.id.adView;
        closeButtonId = R.id.btn_close_ad;
        // A new parent has its own AdView, so any earlier load no longer counts.
        requestState = AdRequestState.NOT_REQUEST;
	}

	public final void detachFromParent(View parentView) {
        // A call naming a parent other than the attached one is ignored.
        if (this.parentView != null && this.parentView != parentView) {
            return;
        }
        View adLayout = getAdLayout();
        if (adLayout!=null) { // null if not attached to parent
            adLayout.setVisibility(View.GONE);
            AdView adView = getAdView();
            if (adView!=null) {
                // The listener is removed before destroy, and parentView is cleared only when the
                // ad layout was found.
                adView.setAdListener(null);
                adView.destroy();
            }
            this.parentView = null;
        }
	}

	public final void bindAdView(View.OnClickListener onCloseClickListener, int refreshFactor) {
		if (parentView==null)
			throw new IllegalStateException("Parent view was gone");
		AdView adView = (AdView)parentView.findViewById(adViewId);
		if (adView != null) {
			adView.setAdListener(adListener);
		}
        // refreshFactor scales the 60000 ms interval used by scheduleRefresh.
        this.refreshFactor = refreshFactor;
		this.onCloseClickListener = onCloseClickListener;
		View closeButton = parentView.findViewById(closeButtonId);
		if (closeButton!=null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
					// hideAd(false) leaves adVisible set, so when the timer fires showAd(false)
					// still treats the ad as wanted.
					hideAd(false);
					scheduleRefresh();
					if(AdBannerController.this.onCloseClickListener != null) {
						AdBannerController.this.onCloseClickListener.onClick(v);
					}
				}
			});
		}
	}

    final View getAdLayout() {
        // Null while detached; the listener and the show and hide tasks use this as their attached
        // check.
        return parentView==null ? null : parentView.findViewById(layoutId);
    }

    final AdView getAdView() {
        return parentView==null ? null : (AdView)parentView.findViewById(adViewId);
    }

    // whether the ad should be shown
    boolean adVisible;

    public final void hideAd(boolean preserveState) {
        // Only preserveState records that the ad is unwanted; false just hides the view so a
        // refresh can bring it back.
        if (preserveState) {
            adVisible = false;
        }
        App.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                View adLayout = getAdLayout();
                if (adLayout!=null) {
                    adLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public final void showAd(boolean preserveState) {
        if (preserveState) {
            adVisible = true;
        }
        App.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // canShowAd is false while a refresh is pending, so showAd does nothing during the
                // close countdown.
                if (canShowAd() && adVisible && !paused) {
                    cancelRefresh();
                    AdView adView = getAdView();
                    if (adView != null) {
                        // REQUEST_LOADED only reveals the layout, NOT_REQUEST starts a load whose
                        // result arrives in adListener, and any other state does nothing.
                        switch (requestState) {
                            case REQUEST_LOADED:
                                View adLayout = getAdLayout();
                                if (adLayout!=null) {
                                    adLayout.setVisibility(View.VISIBLE);
                                }
                                break;
                            case NOT_REQUEST:
                                Log.v(logTag, "loadAd..");
                                AdRequest.Builder builder = new AdRequest.Builder();
                                // Debug builds register the emulator and this device's hashed id
                                // as test devices, with a fixed name when the hash is empty.
                                if (App.isDebug()) {
                                    builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                                    String deviceId = MediaUriUtil.getDeviceId(App.getContext());
                                    String deviceHash = MediaUriUtil.hashIds(new String[]{deviceId});
                                    builder.addTestDevice(TextUtils.isEmpty(deviceHash)?"TEST_DEVICE_ID":deviceHash);
                                }
                                adView.loadAd(builder.build());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });
    }
	public final boolean canShowAd() {
        // True only when the AdMob config flag is on, activation is either disabled or not yet
        // done, no refresh is pending and the AdView is found.
        return App.getConfigBoolean(R.bool.CONFIG_ENABLE_ADMOB) &&
                (!ProductActivation.isActivationEnabled()||!ProductActivation.isActivated()) &&
                !refreshPending &&
                getAdView()!=null;
	}


	AdRequestState requestState;
    private static int adRefreshIntervalMs = 60000; // 1 mins
	private int layoutId;
	private int closeButtonId;
	private int refreshFactor;
	boolean refreshPending;
	private Timer refreshTimer;


    final synchronized void cancelRefresh() {
        if (refreshTimer!=null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    /**
     * Restarts the countdown: for refreshFactor 2 the task runs after 2 × 60000 = 120000 ms on the
     * Timer's own thread, and showAd hands the work to App.runOnUiThread.
     */
    public final synchronized void scheduleRefresh() {
        cancelRefresh();
        refreshPending = true;
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                if (refreshPending) {
                    // Cleared before showAd so canShowAd no longer blocks the reload.
                    refreshPending = false;
                    showAd(false);
                }
            }
        }, refreshFactor * adRefreshIntervalMs);

    }

	// The application state pause & resume
	boolean paused;

	public final void pause() {
		// The flag stops showAd and onAdLoaded from making the ad visible, but an already visible
		// layout is not hidden here.
		paused = true;
		AdView adView = getAdView();
		if (adView!=null) {
            adView.pause();
		}
	}

	public final void resume() {
		// Clearing the flag does not show the ad; a later showAd call is needed.
		paused = false;
		AdView adView = getAdView();
		if (adView!=null) {
            adView.resume();
		}
	}

}

/*
 * Drives the About screen: it shows version and activation state, shows or hides buttons according
 * to enabled features, and routes button taps to dialogs, web views or other pages through the
 * layout manager. The constructor gets a CloudManager for the host, which release frees and sets
 * to null. Each activate call rebinds the click listeners and recomputes visibility, and
 * activationListener calls activate again after a successful activation so the page reflects the
 * new state.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.callback.AsyncCallback;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.huf4android.PureWebView;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.ProductActivation;
import com.torletro.widget.DialogController;

/**
 * The AboutPage is the class of about page.
 *
 */
public class AboutPage extends BasePage {
	static final String tag = AboutPage.class.getSimpleName();
	
	/**
	 * The constructor overwrites this value with App.getVersionName().
	 */
	String versionName = "5.0.1";
	CloudManager cloudManager;
	/**
	 * Re-running activate refreshes the activation button and version label once the activation
	 * dialog reports success.
	 */
	ActivationCallback activationListener = new ActivationCallback() {
        @Override
        public void onActivated() {
            activate();
        }
    };
	
	/**
	 * Creates an AboutPage for the given host.
	 * @param hufHost the host
	 */
	public AboutPage(HufHost hufHost) {
		super(hufHost, PageType.About);
		versionName = App.getVersionName();
		// The host is cast to Context, so it must be one; this manager serves the sign-in,
		// sign-out and signed-in check below.
		cloudManager = CloudManager.getInstance((Context) hufHost);
	}
	
	@Override
	public void release() {
		// The parent releases first; setting cloudManager to null keeps a second release from
		// releasing it again.
		super.release();
		
		if (cloudManager != null) {
			cloudManager.release();
			cloudManager = null;
		}
	}
	
	@Override
	public int getBGDrawable() {
		return R.drawable.medialocation_bg;
	}
	
	/**
	 * Overrides parent method, refreshes the page based on current state.
	 */
	@Override
	public void activate() {
		super.activate();
		
		// the back button
		getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				exitPage();
			}
		});
		
		// Tapping the version opens a deactivation dialog, but only while activation is both
		// enabled and done; otherwise the tap does nothing.
		getRootView().findViewById(R.id.aboutPageAPVersion).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (ProductActivation.isActivationEnabled() && ProductActivation.isActivated()) {
					Resources res = mHufHost.getResources();
					String pdvdVer = res.getString(R.string.PowerDVD_Version);
					
					final TextView pdvdVersion = (TextView)getRootView().findViewById(R.id.AboutPagePDVDVersion);
			        // The label text set during activation is preferred over the plain resource
			        // string, and the app version goes on the second line.
			        if (pdvdVersion != null)
			        	pdvdVer = pdvdVersion.getText().toString();
			        
			        final DialogController dc = (DialogController) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
			        if (dc != null) {
			            // Close only hides the dialog; Deactivate runs the steps below.
			            dc.showBlockDialog(res.getString(R.string.Version_Information), 
			            		pdvdVer + "\n" + versionName, 
	            				res.getString(R.string.Deactivate), new Button.OnClickListener() {
				                    @Override
				                    public void onClick(View v) {
				                        // Deactivation clears the flag, closes the dialog, returns
				                        // the stack to the Home page, then signs out of the cloud;
				                        // sign-out results are only logged.
				                        ProductActivation.setActivated(false);
				                        dc.hideDialog();
				                        
				                        // Go back to the home page
				                        ViewLayoutManager lm = getLayoutManager();
										if (lm != null) {
											lm.popView(PageType.Home.getName());
										}
				                        
				                        cloudManager.signOut(new AsyncCallback(){
											@Override
											public void onError(Object result) {
												Log.v(tag, "Sign out failed");
											}

											@Override
											public void onSuccess(Object result) {
												Log.v(tag, "Sign out successfully");
											}
				                        });
				                    }
	            				}, 
	            				res.getString(R.string.Close), new Button.OnClickListener() {
				                    @Override
				                    public void onClick(View v) {
				                        dc.hideDialog();
				                    }
	            				});
			        }
				}
			}
		});
		
		getRootView().findViewById(R.id.AboutPageActivationButton).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
                // On success the dialog calls activationListener, which re-runs activate.
                ActivationDialogHelper.showActivationDialog(
                        mHufHost, activationListener, App.getResString(R.string.Please_enter_your_serial_number), false);
			}
		});
		
		getRootView().findViewById(R.id.AboutPageUserGuideButton).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mHufHost, PureWebView.class);
				// The same request code is sent both as the open-page extra and as the activity
				// request code.
				intent.putExtra(HufHost.INTENT_OPENWEBPAGE_EXTRA, HufHost.USER_GUIDE_ACTIVITY_REQUEST_CODE);
				mHufHost.startActivityForResult(intent, HufHost.USER_GUIDE_ACTIVITY_REQUEST_CODE);
			}
		});
		
		getRootView().findViewById(R.id.AboutPageDMSSettingButton).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ViewLayoutManager lm = getLayoutManager();
				if (lm != null) {
					// The DMS and video setting buttons push their pages by name and do nothing
					// when no layout manager is attached.
					lm.pushView(PageType.DMSSetting.getName());
				}
			}
		});
		
		getRootView().findViewById(R.id.AboutPageVideoButton).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ViewLayoutManager lm = getLayoutManager();
				if (lm != null) {
					lm.pushView(PageType.VideoSetting.getName());
				}
			}
		});

		getRootView().findViewById(R.id.AboutPageCloudSettingButton).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				final ViewLayoutManager lm = getLayoutManager();
				if (lm != null) {
				    // Check whether the user is signed in to the cloud service
				    final AboutPage aboutPage = AboutPage.this;
				    // The check passes true to isSignedIn; on success, Cloud Settings opens
				    // directly.
				    cloudManager.isSignedIn(true, new AsyncCallback() {

                        @Override
                        public void onError(Object result) {
                            CloudException e = (CloudException)result;
                            // An API_UNSUPPORTED error shows a blocking warning and stops there;
                            // any other error, including a null result, starts sign-in with a
                            // worker queued to open Cloud Settings after it completes.
                            if (e != null && e.errorCode == ErrorCode.API_UNSUPPORTED) {
                                // Show deprecation alert.
                                HufHost aboutHost = aboutPage.mHufHost;
                                if (aboutHost != null) {
                                    DialogController dc = (DialogController)aboutHost.getJavaScriptInterface("HUFPALWIDGET");
                                    if (dc != null) {
                                        dc.showBlockDialog(R.string.Warning_cloud_api_deprecated);
                                    }
                                }
                            } else {
                                // Open the cloud settings once sign-in has completed
                                lm.setPostSignInWorker(new Runnable() {
                                    @Override
                                    public void run() {
                                        lm.pushView(PageType.CloudSetting.getName());
                                    }
                                });
                                cloudManager.signIn(aboutPage.mHufHost);
                            }
                        }

                        @Override
                        public void onSuccess(Object result) {
                            lm.pushView(PageType.CloudSetting.getName());
                        }
                    });
				}
			}
		});
		
		getRootView().findViewById(R.id.AboutPageOpenSourceButton).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mHufHost, PureWebView.class);
				intent.putExtra(HufHost.INTENT_OPENWEBPAGE_EXTRA, HufHost.LICENSE_PAGE_ACTIVITY_REQUEST_CODE);
				mHufHost.startActivityForResult(intent, HufHost.LICENSE_PAGE_ACTIVITY_REQUEST_CODE);
			}
		});
		
		// Initiate
		View rootView = getRootView();
		
		// The visibility setup below runs only when the root view, the host and its HufPalCore are
		// all present.
		if (rootView != null) {
			HufHost aboutHost = mHufHost;
			if (aboutHost != null) {
				HufPalCore hufpal = aboutHost.getHufPalCore();
				if (hufpal != null) {
	                // version number
	                TextView aboutPageVersionNum = (TextView)rootView.findViewById(R.id.AboutPageVersionNum);
	                if (aboutPageVersionNum != null) {
	                    aboutPageVersionNum.setText(versionName);
	                }
	                
					View aboutPageActBtn = rootView.findViewById(R.id.AboutPageActivationButton);
					if (aboutPageActBtn != null) {
						// The activation button is hidden once the product is activated, whether
						// or not activation is enabled.
						if (ProductActivation.isActivated()) {
							aboutPageActBtn.setVisibility(View.GONE);
						} else {
							aboutPageActBtn.setVisibility(View.VISIBLE);
						}
					}
					
					TextView pdvdName = (TextView)rootView.findViewById(R.id.AboutPagePDVDVersion);
					if (pdvdName != null) {
					    // Unlike the button, the label needs activation both enabled and done
					    // before it shows the activated version name.
					    if (ProductActivation.isActivated() && ProductActivation.isActivationEnabled()) {
					        pdvdName.setText(R.string.PowerDVD_Activated_Version);
					    } else {
					        pdvdName.setText(R.string.PowerDVD_Mobile_Version);
					    }
					}
					
					View cloudSettingButton = rootView.findViewById(R.id.AboutPageCloudSettingButton);
					// Cloud settings are visible only when the host core reports the cloud feature
					// enabled.
					if (hufpal.isEnableCLCloud()) {
						cloudSettingButton.setVisibility(View.VISIBLE);
					} else {
						cloudSettingButton.setVisibility(View.GONE);
					}
	
					View dmsSettingButton = rootView.findViewById(R.id.AboutPageDMSSettingButton);
					// DMS settings stay visible if either isEnabledDMS or isEnabledDMR returns
					// true.
					if (hufpal.isEnabledDMS() || hufpal.isEnabledDMR()) {
						dmsSettingButton.setVisibility(View.VISIBLE);
					} else {
						dmsSettingButton.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}

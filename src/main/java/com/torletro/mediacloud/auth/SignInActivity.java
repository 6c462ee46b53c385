/*
 * Hosts a web sign-in page and moves between a loading panel, a retry panel and the WebView
 * through a small state machine, finishing once the page title reports a successful login.
 * onCreate wires the views and listeners, then enters LOADING. Every transition goes through
 * switchPageLayout on the UI thread, which first cancels any pending 15-second timeout, so only
 * LOADING leaves a timer armed. The sign-in URL is fetched once from the cloud manager and cached
 * for retries. A global-layout listener shrinks the WebView to the visible area while the soft
 * keyboard is up.
 */
package com.torletro.mediacloud.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torletro.ads.MediaUriUtil;
import com.torletro.callback.Callback;
import com.torletro.ijcvir.powerdvd.ho.NativeBridge;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.ErrorCode;

import java.util.Timer;
import java.util.TimerTask;

public class SignInActivity extends Activity {

	static final String TAG = SignInActivity.class.getSimpleName();
    /**
     * Null until getSignInUrl succeeds; afterwards LOADING reloads this cached URL, and
     * onPageFinished compares against it so only the sign-in page itself reveals the WebView.
     */
    String signInUrl = null;
    /**
     * Set by the three error states and cleared by LOADING and SIGNING; PAGE_LOADED checks it so a
     * late page-finished event cannot cover the retry panel.
     */
    boolean showingError = false;
    CloudManager authService;
    WebView webView;
    private View backButton;
    View retryButton;
    View loadingLayout;
    View retryLayout;
    TextView loadingText;
    TextView retryText;
    
    /**
     * String resource ids assigned in onCreate and passed to setStatusText.
     */
    int loadingMessageId;
    int signingMessageId;
    int loadFailedMessageId;
    int cannotConnectMessageId;
    int apiDeprecatedMessageId;
    private int errorCodePrefixId;
    
    /**
     * Non-null only while a LOADING timeout is pending; cancelTimeout clears it.
     */
    Timer timeoutTimer;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		// A missing extra yields -1, which fails the check below and finishes the activity at
		// once.
		int type = getIntent().getIntExtra("_intent_cse_sign_in_type_", -1);
		// only the expected sign-in type is handled here
		if (type != 5203001) {
			finish();
		} else {
			LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; the same root view is measured later by the keyboard
			// listener.
			final View view = mInflater.inflate(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.layout.activity_signin, null);
			setContentView(view);
			
			authService = CloudManager.getInstance(this);
			webView = (WebView) view.findViewById(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.id.webViewSignInPage);
			backButton = view.findViewById(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.id.TopBackButton);
			retryButton = view.findViewById(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.id.btnSignInRetry);
			loadingLayout = view.findViewById(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.id.layoutSignInLoading);
			retryLayout = view.findViewById(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.id.layoutSignInRetry);
			loadingText = (TextView) view.findViewById(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.id.strSignInLoading);
			retryText = (TextView) view.findViewById(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.id.strSignInRetry);
			loadingMessageId = com.torletro.rpijcvir.powerdvd.PDA111031_02.R.string.Sign_in_loading;
			signingMessageId = com.torletro.rpijcvir.powerdvd.PDA111031_02.R.string.Signing_in_to_CL_Drive;
			loadFailedMessageId = com.torletro.rpijcvir.powerdvd.PDA111031_02.R.string.Sign_in_load_failed_Check_connection;
			cannotConnectMessageId = com.torletro.rpijcvir.powerdvd.PDA111031_02.R.string.Cannot_connect_to_CL_Drive;
			apiDeprecatedMessageId = com.torletro.rpijcvir.powerdvd.PDA111031_02.R.string.Warning_cloud_api_deprecated;
			errorCodePrefixId = com.torletro.rpijcvir.powerdvd.PDA111031_02.R.string.Error_code_;
			
			// Views may be missing from the layout, so each one is null-checked before use.
			if (backButton != null)
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View btn) {
						Log.v(TAG, "Back button clicked");
						setResult(RESULT_CANCELED);
				        finish();
					}
				});
			
			if (retryButton != null)
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View btn) {
						Log.v(TAG, "Retry button clicked");
						// Restarts from LOADING, which reuses the cached URL if it was already
						// fetched.
						switchPageLayout(SignInState.LOADING, null);
					}
				});
					
			MediaUriUtil.configureWebSettings (webView.getSettings());
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title)
				{
					// A title of "Login Success&abc" splits into two tokens and sends "abc" to
					// authorize2; a title with no '&' or with a second '&' gives a token count
					// other than two and is ignored.
					String[] tokens = title.split("&");
					if (tokens.length > 0 && "Login Success".equals(tokens[0]) && tokens.length == 2) {

						switchPageLayout(SignInState.SIGNING, null);
						authService.authorize2(tokens[1], new Callback() {
							@Override
							public void onError(Object objError) {
								// The error is cast to CloudException, and its code is appended to
								// the connect-failure message.
								int errorCode = ((CloudException)objError).errorCode.getCode();
								switchPageLayout(SignInState.SIGN_ERROR, Integer.valueOf(errorCode));
							}
							
							@Override
							public void onSuccess(Object obj) {
								setResult(RESULT_OK);
						        finish();
							}
						});
					}
				}
			});
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
					Log.v(TAG, "onReceivedSslError");
					// Cancelling refuses to continue past a certificate error instead of
					// proceeding with the load.
					handler.cancel();
					return;
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.v(TAG, "onReceivedError");
					// Shows the retry panel and stops the failing load.
					switchPageLayout(SignInState.LOAD_ERROR, null);
					view.stopLoading();
				}
				
				@Override
                public void onPageFinished(WebView view, String url) {
					Log.v(TAG, "onPageFinished");
					// Pages whose URL differs from the cached sign-in URL leave the loading panel
					// up.
					if (url != null && url.equals(signInUrl)) {
						switchPageLayout(SignInState.PAGE_LOADED, null);
						view.requestFocus();
					}
                }
			});
			
			webView.setBackgroundColor(0);
			// Arms the timeout and loads or fetches the sign-in URL.
			switchPageLayout(SignInState.LOADING, null);
			
			final ViewTreeObserver.OnGlobalLayoutListener contentViewListener =
					new ViewTreeObserver.OnGlobalLayoutListener() {
						// Remembered heights from the previous layout pass, used to tell a
						// rotation or resize apart from a keyboard change.
						private int  lastRootHeight    = -1;
						private int  lastVisibleHeight = -1;
						private KeyboardState keyboardState = KeyboardState.HIDE;
						
						@Override
						public void onGlobalLayout() {
							Rect r = new Rect();
							view.getWindowVisibleDisplayFrame(r);			
							// Example: root height 1920 and visible frame 1100 give keyboardHeight
							// 820, so the keyboard counts as shown and the WebView gets height
							// 1100.
							int currentVisibleHeight = r.bottom - r.top;
							int currentRootHeight    = view.getRootView().getHeight();
							int keyboardHeight = currentRootHeight - currentVisibleHeight;
							
							// A new root height, for example after rotation, resizes the WebView
							// to the new visible height if the keyboard is still shown.
							if (lastRootHeight != currentRootHeight) {
								lastRootHeight = currentRootHeight;
								if (keyboardState == KeyboardState.SHOW) {
									LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(
											LayoutParams.FILL_PARENT, currentVisibleHeight);
									webView.setLayoutParams(layoutParams);
								}
							} else {
								// Same root height but a different visible height, so the keyboard
								// area changed size.
								if (lastVisibleHeight != currentVisibleHeight) {
									lastVisibleHeight = currentVisibleHeight;
									// just the visible height changed
									if (keyboardState == KeyboardState.SHOW) {
										LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(
												LayoutParams.FILL_PARENT, currentVisibleHeight);
										webView.setLayoutParams(layoutParams);
									}
								}
							}
							
							// Entering SHOW sizes the WebView to the visible height; only a
							// keyboardHeight of exactly 0 returns it to fill-parent.
							if (keyboardHeight > 0 && keyboardState != KeyboardState.SHOW) {
								keyboardState = KeyboardState.SHOW;
								LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(
										LayoutParams.FILL_PARENT, currentVisibleHeight);
								webView.setLayoutParams(layoutParams);
								Log.d(TAG, "Soft-keyboard show");
								
							} else if (keyboardState != KeyboardState.HIDE && keyboardHeight == 0) {
								keyboardState = KeyboardState.HIDE;
								Log.d(TAG, "Soft-keyboard hide");
								LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(
										LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
								webView.setLayoutParams(layoutParams);
							}
						}
					};
					view.getViewTreeObserver().addOnGlobalLayoutListener(contentViewListener);
		}
	}

	/**
	 * A null view is ignored; with code 42 the text becomes the message followed by " (" plus the
	 * prefix string, then "42)".
	 */
	final void setStatusText(TextView textView, int stringId, Integer errorCode) {
		if (textView != null) {
			textView.setText(getString(stringId));
			if (errorCode != null)
				textView.append(" (" + getString(errorCodePrefixId) + errorCode + ")");
		}
	}
	
	/**
	 * Posts to the UI thread because the timer task and service callbacks can call this from other
	 * threads; each transition cancels the pending timeout first.
	 */
	final void switchPageLayout(final SignInState targetState, final Integer errorCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "switchPageLayout: " + targetState);
				cancelTimeout();
				
				switch (targetState) {
				case LOADING:
					showingError = false;
					// A fresh timer is created on each LOADING; if no other state arrives within
					// 15000 ms, it moves to LOAD_ERROR.
					timeoutTimer = new Timer("SignInTimer");
					timeoutTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							Log.w(TAG, "Sign-in loaded failed. Timed out!");
							switchPageLayout(SignInState.LOAD_ERROR, null);
						}
					}, 15000);
					
					setStatusText(loadingText, loadingMessageId, null);
					if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
					if (retryLayout   != null) retryLayout.setVisibility(View.GONE);
					// The WebView stays hidden until PAGE_LOADED reveals it.
					if (webView != null)       webView.setVisibility(View.GONE);
					if (webView != null && authService != null) {
						if (signInUrl != null) {
							Log.v(TAG, "Assign the signInUrl to WebView");
							webView.loadUrl(signInUrl);
						} else {
							authService.getSignInUrl(new Callback() {
								@Override
								public void onError(Object objError) {
									CloudException error = (CloudException) objError;
									// API_UNSUPPORTED gets its own screen; a null error still
									// reaches LOAD_ERROR, just without a code.
									if (error != null && error.errorCode == ErrorCode.API_UNSUPPORTED) {
										switchPageLayout(SignInState.API_DEPRECATED, null);
									} else {
										switchPageLayout(SignInState.LOAD_ERROR, (error == null)? null : Integer.valueOf(error.errorCode.getCode()));
									}
								}
								
								@Override
								public void onSuccess(Object obj) {
									// Cached before loading so that onPageFinished matches it and
									// retries skip the fetch; the load itself is posted to the UI
									// thread for the WebView.
									signInUrl = ((String)obj);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (webView != null) {
												Log.v(TAG, "Get and assign the signInUrl to WebView");
												webView.loadUrl(signInUrl);
											}
										}
									});
								}
							});
						}
					}
					break;
					
				case PAGE_LOADED:
					// Ignored after an error so a stale page-finished event does not hide the
					// retry panel.
					if (!showingError) {
						if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
						if (retryLayout   != null) retryLayout.setVisibility(View.GONE);
						if (webView != null) webView.setVisibility(View.VISIBLE);
					}
					break;
					
				case LOAD_ERROR:
					showingError = true;
					setStatusText(retryText, loadFailedMessageId, errorCode);
					if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
					if (retryLayout   != null) retryLayout.setVisibility(View.VISIBLE);
					if (webView != null) webView.setVisibility(View.GONE);
					break;
					
				case SIGNING:
					showingError = false;
					setStatusText(loadingText, signingMessageId, null);
					if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
					if (retryLayout   != null) retryLayout.setVisibility(View.GONE);
					if (webView != null)       webView.setVisibility(View.GONE);
					break;
					
				case SIGN_ERROR:
					showingError = true;
					setStatusText(retryText, cannotConnectMessageId, errorCode);
					if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
					if (retryLayout   != null) retryLayout.setVisibility(View.VISIBLE);
					if (webView != null) webView.setVisibility(View.GONE);
					break;
					
				case API_DEPRECATED:
					showingError = true;
					setStatusText(retryText, apiDeprecatedMessageId, errorCode);
					if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
					// The retry button is hidden here and no state shows it again, so the user can
					// only go back.
					if (retryButton != null) retryButton.setVisibility(View.GONE);
					if (retryLayout   != null) retryLayout.setVisibility(View.VISIBLE);
					if (webView != null) webView.setVisibility(View.GONE);
					break;
				}
			}
		});
	}
	
	/**
	 * Cancelling stops any future run, purge drops the cancelled task, and nulling marks no
	 * timeout pending, so repeated calls do nothing more.
	 */
	final void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.v(TAG, "onDestroy");
		if (authService != null) {
			authService.release();
			authService = null;
		}
		
		if (webView != null) {
			// Detaches the WebView, and any siblings in the same parent, before destroying it.
			ViewGroup vg = (ViewGroup)(webView.getParent());
			if (vg != null) {
				vg.removeAllViews();
			}
			
			webView.freeMemory();
			webView.destroy();
			webView = null;
		}
		
		if (backButton != null) {
			backButton.setOnClickListener(null);
			backButton = null;
		}
		
		if (retryButton != null) {
			retryButton.setOnClickListener(null);
			retryButton = null;
		}
		
		loadingLayout = null;
		retryLayout = null;
		// The timer is cancelled last, after the views it would update have been cleared.
		cancelTimeout();
	}
	
	@Override
	public void onBackPressed() {
		// Back is handed to NativeBridge without calling super; only the on-screen back button
		// sets RESULT_CANCELED.
		NativeBridge.onBackPressed(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}

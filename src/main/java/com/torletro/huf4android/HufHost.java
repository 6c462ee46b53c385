/*
 * Hosts a web page in a WebView inside an activity and links it to native code. Subclasses supply
 * the layout, the start URL and any extra setup. onCreate builds the WebView and exposes Java
 * objects to page script under fixed names. Native code runs script functions by loading
 * javascript: URLs through CallJSFunction or InsertJSFunction, which use the Handler and thread id
 * set in onCreate, so they need onCreate to have run first. onDestroy releases what onCreate
 * registered: the host registry entry, the media button receiver, the script interfaces and the
 * WebView, plus any ringer receiver.
 */
package com.torletro.huf4android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torletro.ads.FlurryAnalytics;
import com.torletro.ads.MediaUriUtil;
import com.torletro.jsbridge.HostRegistry;
import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.jsbridge.JsBridge;
import com.torletro.player.MediaNotifier;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.widget.ControllerHolder;
import com.torletro.widget.DialogController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class HufHost extends Activity implements JsBridge {

    static final String TAG = HufHost.class.getSimpleName();

    /**
     * public static const block
     */
    public static final String INTENT_OPENWEBPAGE_EXTRA = "openwebpage";

    /**
     * Activity Request Code
     */
    public static final int CAPTURE_ACTIVITY_REQUEST_CODE = 100;
    public static final int VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE = 101;
    public static final int WIFI_SETTINGS_REQUEST_CODE = 102;
    public static final int USER_GUIDE_ACTIVITY_REQUEST_CODE = 103;
    public static final int MIRACAST_SETTINGS_REQUEST_CODE = 104;
    public static final int LICENSE_PAGE_ACTIVITY_REQUEST_CODE = 105;





    /**
     * Turns media button broadcasts into MediaNotifier command intents, so hardware play/pause,
     * previous and next keys can drive playback without the activity having focus.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(action))
                return;
            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key release is handled, so a single press sends one command instead of two.
            if (event == null || event.getAction() != KeyEvent.ACTION_UP)
                return;
            int keycode = event.getKeyCode();
            PendingIntent pendingIntent = null;
            // Any other keycode leaves pendingIntent null, and the broadcast is then ignored.
            switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    pendingIntent = MediaNotifier.getCommandIntent(2);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    pendingIntent = MediaNotifier.getCommandIntent(1);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    pendingIntent = MediaNotifier.getCommandIntent(3);
                   break;
            }
            
            if (pendingIntent != null) {
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
            }
        }
    }

    /**
     * Host & Page
     */
    public Handler handler = null;
    /**
     * Created in onCreate and exposed to script as HUFPALCORE; set to null in onDestroy, so
     * getHufPalCore returns null after that.
     */
    private HufPalCore palCore = null;

    protected AudioManager audioManager = null;
    WebView webView = null;
    private WebSettings webSettings = null;

    /**
     * Compared with the calling thread in the JS call methods to decide whether the WebView can be
     * driven directly or the call must be posted to handler.
     */
    private long uiThreadId;



    /**
     * Left null here; onKeyUp only routes media keys to a controller once a subclass assigns it.
     */
    protected ControllerHolder keyboardManager = null;

    // --------------------------------------------------------------------------------------------
    // override me
    // --------------------------------------------------------------------------------------------

    protected abstract void prepareHost();
    /**
     * Runs after HUFPALCORE and HUFPALWIDGET are added and before the start URL loads, so
     * interfaces a subclass adds here exist when the page's script first runs.
     */
    protected void onSetupExtra() {};
    protected abstract int getLayoutId();
    protected abstract String getStartUrl();
    /**
     * Called on every page finish. A null mPageParam yields huf.setupPage() with no argument
     * instead of one null argument. Once backPressed is set, the call is skipped.
     */
    protected void setupPage() {
        if (!backPressed) {
            String[] args = {mPageParam};
            if (mPageParam != null) {
                CallJSFunction(FUNC_SETUP_PAGE, args);
            } else {
                CallJSFunction(FUNC_SETUP_PAGE, null);
            }
        }
    }


	/**
	 * Ringer mode receiver
	 */
    private BroadcastReceiver ringerReceiver = null;
	/**
	 * Any earlier receiver is unregistered first, so at most one ringer receiver is registered at
	 * a time.
	 */
	public void regRingerModeChangedReceiver(BroadcastReceiver br)
	{
		if (ringerReceiver!=null) unregRingerModeChangedReceiver();
        IntentFilter ringerFilter = new IntentFilter();
        ringerFilter.addAction( AudioManager.RINGER_MODE_CHANGED_ACTION );
		ringerReceiver = br;
        this.registerReceiver(ringerReceiver, ringerFilter);
	}
	
	public void unregRingerModeChangedReceiver()
	{
		// Safe to call when nothing is registered, which onDestroy relies on.
		if (ringerReceiver==null) return;
		this.unregisterReceiver(ringerReceiver);
		ringerReceiver = null;
	}

	 /**
	  * Set only for MainPage instances; its null check in onDestroy decides whether to unregister.
	  */
	 private ComponentName mediaButtonReceiver = null;

	/**
	 * Common APIs
	 */
    @SuppressLint("JavascriptInterface")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When App.useHostRegistry() is true, the activity joins the registry here, is marked
        // active in onResume and leaves in onDestroy.
        if (App.useHostRegistry()) {
            HostRegistry.get(this).register(this);
        }

        setContentView(getLayoutId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            Log.d(TAG, "Disable the detection of everything of StrictMode");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }

        Log.i("DeviceInfo","density: " + getResources().getDisplayMetrics().density);
        // Masking with SCREENLAYOUT_SIZE_MASK leaves only the size class, which the label maps to
        // 1 through 4.
        Log.i("DeviceInfo","screen: (S:1, N:2, L:3, XL:4): " + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
        Log.i("DeviceInfo","densityDpi (TV:213, XH:320, H:240, M:160, L:120): " + getResources().getDisplayMetrics().densityDpi);
        Log.i("DeviceInfo","MODEL: " + android.os.Build.MODEL);
        Log.i("DeviceInfo","PRODUCT: " + android.os.Build.PRODUCT);
        Log.i("DeviceInfo","MANUFACTURER: " + android.os.Build.MANUFACTURER);
        Log.i("DeviceInfo","BRAND: " + android.os.Build.BRAND);
        Log.i("DeviceInfo","DEVICE: " + android.os.Build.DEVICE);

        // Both arguments are this activity.
        palCore = new HufPalCore(this, this);

        // The Handler binds to this thread's looper, which is the UI thread during onCreate, so
        // posted runnables later run where WebView calls are allowed.
        handler = new Handler();
        uiThreadId = Thread.currentThread().getId();
        audioManager = (AudioManager)getSystemService(Activity.AUDIO_SERVICE);

        // Only the MainPage activity registers for media button events, so other hosts on the
        // stack do not compete for them.
        if (this instanceof MainPage) {
	        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
	        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                MediaNotifier.registerMediaButton(mediaButtonReceiver);
            }
        }

        // Setup WebView
        webView = new WebView(this);
        // webView must exist before addJavascriptInterface, which adds straight to it.
        webSettings = webView.getSettings();

        MediaUriUtil.configureWebSettings(webSettings);
                
        //set the WebView for debug
        webView.setWebChromeClient(new WebChromeClient(){
            public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.v(TAG, message + " - " + sourceID + " line " + lineNumber);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public final void onReceivedError(WebView view, int err_code, String err_msg, String failing_url) {
                Log.e(TAG, err_msg + " - err_code:" + err_code);
            }

            // Every completed page load, including later navigations, calls setupPage to hand the
            // page its parameter.
            public final void onPageFinished(WebView view, String url) {
                setupPage();
            }
        });

        // These names are the global objects page script uses to call into native code.
        addJavascriptInterface(palCore, "HUFPALCORE");
        addJavascriptInterface(new DialogController(this), "HUFPALWIDGET");

        onSetupExtra();

        // Loaded last, after clients and interfaces are in place, so the first page load sees all
        // of them.
        String html_url = getStartUrl();
        webView.loadUrl(html_url);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * For Notification purpose
     */
    @Override
    public void onPause() {
        // The flag is cleared on every pause, so it only describes the resume that directly
        // follows onNewIntent.
        backToMusicPlayer = false;
        super.onPause();
    }

    private boolean backToMusicPlayer = false;

    public boolean isBackToMusicPlayer() {
        return backToMusicPlayer;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        if (intent != null && intent.getExtras() != null) {
            // Read only when the intent has extras; a relaunch without extras keeps the current
            // value.
            backToMusicPlayer = intent.getBooleanExtra("NOTIFICATION_TO_MUSICPLAYER", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (App.useHostRegistry()) {
            HostRegistry.get(this).setActive(this);
        }

        if (webView != null) {
            // Resumes the WebView JavaScript timers, which are shared by all WebViews in the
            // process.
            webView.resumeTimers();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (App.useHostRegistry()) {
            HostRegistry.get(this).unregister(this);
        }

        if (webView != null) {
            // The teardown order matters: script is disabled and the interfaces are released
            // before clients are cleared and the view is destroyed. Setting webView to null makes
            // any JS call still waiting on the handler log a warning instead of loading.
            webSettings.setJavaScriptEnabled(false);
            webSettings = null;

            // This must run while webView is still non-null, because it calls
            // removeJavascriptInterface on it.
            releaseJavaScriptInterface();

            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.loadData("", "text/html", null);
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }

		if (mediaButtonReceiver != null)
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);

        palCore = null;

		// Ringer receivers registered by a subclass are unregistered here as well.
		unregRingerModeChangedReceiver();
    }

    /**
     * handling page functions
     */
    public String mPageParam = null;

    /**
     * Only ever set to true in this class; from then on setupPage no longer sends the page its
     * parameter when a page finishes loading.
     */
    boolean backPressed = false;
    @Override
    public void onBackPressed() {
        backPressed = true;
        // Back is handed to page script instead of the default finish, so the page decides whether
        // the activity is popped.
        CallJSFunction("huf.pal.popHostActivity", null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
        
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp " + keyCode);

        if (keyboardManager != null) {
            boolean consumed = false;
            ControllerHolder holder = keyboardManager;
            Log.d("KeyboardManager", "onDispatchKeyEvent keycode = " + keyCode);
            if (holder.provider != null) {
                // The current controller is fetched again on every key release, so a provider that
                // changes controllers is followed without re-registration.
                holder.controller = holder.provider.getCurrentController();
                if (holder.controller == null) {
                    Log.e("KeyboardManager", "mController == null");
                } else {
                    boolean handled = true;
                    switch (keyCode) {
                    default:
                        handled = false;
                        break;
                    // Only these three are consumed here. All other keys fall through to
                    // super.onKeyUp.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        holder.controller.onMediaKeyPlayPause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        holder.controller.onMediaKeyPrevious();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        holder.controller.onMediaKeyNext();
                        break;
                    }
                    // Any key other than the three media keys leaves handled false and continues
                    // to super.onKeyUp.
                    consumed = handled;
                }
            } else {
                Log.e("KeyboardManager", "mKeyboardManagerListener not yet init");
            }
            if (consumed)
                return true;    
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * API to check go-debugMode
     */
    public boolean isDebugMode() {
        // Any non-zero CONFIG_DEBUGMODE value counts as debug mode.
        return App.getInteger(R.integer.CONFIG_DEBUGMODE)!=0;
    }

    /**
     * call JS functions
     */
    private static StringBuilder jsBuffer = null;
    /**
     * Static, so every host instance shares one lock around building script calls.
     */
    private static Object jsLock = new Object();

    static final String FUNC_SETUP_PAGE = "huf.setupPage";

    /**
     * Builds a call of the form javascript:try{method(arg,...);}catch(e){console.log(e)} so a
     * script error is logged to the console instead of breaking the load. Null params mean no
     * arguments.
     */
    public void CallJSFunction(String method, String[] params) {
        int args = 0;
        int length = 0;

        if (params != null)
            length = params.length;

        // The buffer size hint is 1.1 times the total argument length. For example, "ab" and "cde"
        // give 5, and (int)(1.1*5) is 5. Null entries add nothing.
        for (int i = 0; i < length; i++) {
            if (params[i] != null)
                args += params[i].length();
        }

        synchronized (jsLock) {
            StringBuilder js = MediaUriUtil.obtainBuilder(jsBuffer, (int) (1.1 * args));
            js.append("javascript:try{");
            js.append(method);
            js.append("(");

            for (int j = 0; j < length; j++) {
                if (j > 0)
                    js.append(",");
                MediaUriUtil.appendJsString(params[j], js);
            }

            js.append(");}catch(e){console.log(e)}");
            // On the UI thread with a live WebView the URL loads at once. Otherwise it is queued
            // behind earlier posts, and the runnable checks webView again because it may be
            // destroyed by then.
            if (uiThreadId == Thread.currentThread().getId() && webView != null) {
                webView.loadUrl(js.toString());
            } else {
                final StringBuilder builder = js;
                handler.post(new Runnable() {
                    public final void run() {
                        if (webView != null) {
                            webView.loadUrl(builder.toString());
                        }
                        else {
                            Log.w(TAG, "A callback to JS comes after WebView was destroyed.");
                        }
                    }
                });
            }
        }
        return;
    }

    /*
     * HUF APIs for checking/setting status
     */
    public Activity getActivity() {
        return this;
    }

    public HufPalCore getHufPalCore() {
        return palCore;
    }
    
    public void AddJSFunction(String method, String[] params) {
    	CallJSFunction(method, params);
    }

    
    /**
     * Same call format as CallJSFunction, but arguments are escaped with JSONObject.quote. No lock
     * is taken, and off the UI thread the call goes to the front of the handler queue, ahead of
     * calls already posted.
     */
    public void InsertJSFunction(String method, String[] params) {
        StringBuilder js = new StringBuilder();
        js.append("javascript:try{");
        js.append(method);
        js.append("(");

        int i;
        if (params != null)
            i = params.length;
        else
            i = 0;

        for (int j=0; j<i; j++) {
            if (j > 0)
                js.append(",");
            js.append(JSONObject.quote(params[j]));
        }

        js.append(");}catch(e){console.log(e)}");

        if (uiThreadId == Thread.currentThread().getId() && webView != null) {
            webView.loadUrl(js.toString());
        } else {
            final StringBuilder builder = js;
            handler.postAtFrontOfQueue(new Runnable() {
                public final void run() {
                    if (webView != null) {
                        webView.loadUrl(builder.toString());
                    }
                    else {
                        Log.w(TAG, "A callback to JS comes after WebView was destroyed.");
                    }
                }
            });
        }
    }

    /**
     * Maps each exposed name to its bridge so releaseJavaScriptInterface can release and remove
     * every one; adding a name again replaces the earlier entry.
     */
    private Map jsInterfaces = new HashMap();

    /**
     * Requires webView to exist, so it can only be used from onCreate onward and before onDestroy.
     */
    public void addJavascriptInterface(JavaScriptBridge javascriptbridge, String s) {
        webView.addJavascriptInterface(javascriptbridge, s);
        jsInterfaces.put(s, javascriptbridge);
    }

    public JavaScriptBridge getJavaScriptInterface(String s) {
        return (JavaScriptBridge)jsInterfaces.get(s);
    }

    /**
     * Releases each bridge. On API 11 and up it also removes the name from the WebView, then
     * empties the map so a second call does nothing.
     */
    public void releaseJavaScriptInterface() {
        for (Iterator iterator = jsInterfaces.keySet().iterator(); iterator.hasNext();) {
            String name = (String)iterator.next();
            ((JavaScriptBridge)jsInterfaces.get(name)).release();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                webView.removeJavascriptInterface(name);
            }
        }
        jsInterfaces.clear();
    }

    //API for check intent
    public boolean isIntentAvailable(Context context, String action) {
        // Returns true when at least one activity accepts a plain intent with this action and the
        // default category.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Static wrapper that does nothing when the host is null, so callers holding a possibly
     * missing host need no null check of their own.
     */
    public static void callJSFunction(HufHost hufhost, String method, String[] args){
        if(hufhost!=null)
            hufhost.CallJSFunction(method, args);
    }

    /**
     * Same null-tolerant wrapper, for running a task on the host's UI thread.
     */
    public static void runOnUiThread(HufHost hufhost, Runnable r){
        if(hufhost!=null)
            hufhost.runOnUiThread(r);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session starts and ends with the activity's visible lifetime, pairing
        // onStart with onStop.
        FlurryAnalytics.startSession(this);
    }

    @Override
    public void onStop() {    
        super.onStop();
        FlurryAnalytics.endSession(this);
    }

}

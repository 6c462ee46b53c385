/*
 * Builds the launcher activity's WebView host. onSetupExtra registers the JavaScript bridges under
 * the names the page scripts use, creates the native page manager with its photo surface, opens
 * the Home page and starts listening for call-state changes. The lifecycle overrides then pass
 * activity results, configuration changes, pause, resume and Back on to the page manager or the
 * network bridge, each one guarded against a null manager. onDestroy stops the call-state
 * listening started during setup.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;

import com.torletro.dmr.renderer.DmrRenderer;
import com.torletro.dms.access.NativeBridge;
import com.torletro.layout.PageType;
import com.torletro.layout.ViewLayoutManager;
import com.torletro.mediacloud.browse.CloudBrowser;
import com.torletro.player.AudioPlayer;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.bridge.MediaLibraryBridge;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.ContentFeatureProvider;
import com.torletro.wonton.DeviceVersionInfo;
import com.torletro.wonton.PipeManager;
import com.torletro.wonton.SystemEventMonitor;
import com.torletro.wonton.UPnPPreferences;
import com.torletro.widget.ControllerHolder;

/**
 * The launcher activity: hosts the start page and registers the bridges its pages use.
 */
public class MainPage extends HufHost {

    static final String TAG = MainPage.class.getSimpleName();

    static final String START_URL = "file:///android_asset/index.html";

    /**
     * Kept as a field because onActivityResult hands the Wi-Fi and Miracast settings results to
     * it. It stays null until onSetupExtra runs.
     */
    NetworkMediaBridge networkMedia = null;
    /** The native pages (Home, browsers, players, settings); the page scripts reach it as HUFLAYOUTMANAGER. */
    ViewLayoutManager layoutManager = null;
    /** Request code SignInTask opens the sign-in screen with. */
    static final int SIGN_IN_REQUEST_CODE = 5203001;
    /**
     * Registered with the TelephonyManager in onSetupExtra and unregistered in onDestroy. Null
     * means there is nothing to unregister.
     */
    private CallStateListener callStateListener = null;

    @Override
    protected void prepareHost() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected String getStartUrl() {
        return START_URL;
    }

    @Override
    protected void onSetupExtra() {
        networkMedia = new NetworkMediaBridge(this);
        addJavascriptInterface(networkMedia, "HUFNETWORKMEDIA");
        addJavascriptInterface(new AudioPlayer(this), "HUFAUDIOPLAYER");
        addJavascriptInterface(new CloudBrowser(this), "HUFCLOUDBROWSER");
        addJavascriptInterface(new MediaLibraryBridge(this), "HUFMEDIALIBRARY");
        addJavascriptInterface(SystemEventMonitor.getInstance(this, this), "HUFSYSTEMEVENT");
        addJavascriptInterface(new ContentFeatureProvider(this), "HUFCONTENTFEATURE");
        addJavascriptInterface(UPnPPreferences.getInstance(this), "HUFPREFERENCESUPNP");
        addJavascriptInterface(AppPreferences.getInstance(this), "HUFPREFERENCESAPP");
        addJavascriptInterface(new PipeManager(this), "HUFPIPEMANAGER");
        addJavascriptInterface(new PipeIdHolder(), "HUFPIPECONTROLLER");
        addJavascriptInterface(new DeviceVersionInfo(), "HUFANDROIDPROFILE");
        addJavascriptInterface(new DmrRenderer(this), "HUFUPNPDMR");
        addJavascriptInterface(new NativeBridge(this), "HUFUPNPDMS");

        // One SurfaceView is shared: the photo player draws into it, and layoutManager.setup
        // receives the same instance.
        SurfaceView photoSurface = new SurfaceView(this);
        PhotoPlayerView photoPlayerView = new PhotoPlayerView(this, photoSurface);
        addJavascriptInterface(photoPlayerView, "HUFPHOTOPLAYER");
        layoutManager = new ViewLayoutManager(this);
        addJavascriptInterface(layoutManager, "HUFLAYOUTMANAGER");
        // The order is fixed. The manager is registered and set up with the photo player first,
        // then the inherited keyboardManager wraps it, and only then is the Home page pushed.
        layoutManager.setup(photoPlayerView, photoSurface);
        keyboardManager = new ControllerHolder(layoutManager);
        layoutManager.pushView(PageType.Home.getName());

        callStateListener = new CallStateListener(this);
        // getSystemService can return null, for example on a device without telephony. In that
        // case call-state listening is skipped, and onDestroy skips it too through its own null
        // check.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first. The switch then routes only the request codes
        // this page handles and ignores all others.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case WIFI_SETTINGS_REQUEST_CODE:
                networkMedia.onWifiSettingsResult(resultCode, requestCode, data);
                break;
            case MIRACAST_SETTINGS_REQUEST_CODE:
                networkMedia.onMiracastSettingsResult(resultCode, requestCode, data);
                break;
            // Whatever the result code, returning from the sign-in screen lets the page manager
            // run its post-sign-in work.
            case SIGN_IN_REQUEST_CODE:
                if (layoutManager != null) {
                    layoutManager.doPostSignInProcess();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (layoutManager != null) {
            layoutManager.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onPause() {
        // The page manager pauses before the activity does and resumes after it (see onResume), so
        // the pages run only while the activity is resumed.
        if (layoutManager != null) {
            layoutManager.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (layoutManager != null) {
            layoutManager.onResume();
        }
    }

    /** Back first closes the side panel, then pops a page; at the root the activity ends. */
    @Override
    public void onBackPressed() {
        // Without a page manager, Back keeps the default behaviour. Otherwise handleBackPressed
        // gets the first chance, and popView(null) runs only when it returns false.
        if (layoutManager == null) {
            super.onBackPressed();
        } else if (!layoutManager.handleBackPressed()) {
            layoutManager.popView(null);
        }
    }

    @Override
    public void onDestroy() {
        // Passing LISTEN_NONE with the same listener object stops its updates. Clearing the field
        // makes a second call skip the unregister.
        if (callStateListener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            }
            callStateListener = null;
        }
        super.onDestroy();
    }
}

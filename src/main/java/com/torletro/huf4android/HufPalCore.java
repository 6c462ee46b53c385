/*
 * Serves as the bridge that page script uses to reach the Android host: it reads build-time
 * configuration flags, launches view and playback intents, and posts dialog, toast and window-flag
 * work to the UI thread as separate runnables. HTTP requests from the page run on a fixed pool of
 * ten threads and answer asynchronously through huf.pal._httpCallback, carrying the caller's id.
 * The executor and hufHost field are shared state that release clears, so calls that use them must
 * come before release. Display, density, orientation and resource lookups go straight through the
 * host activity.
 */
package com.torletro.huf4android;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.torletro.ads.LogHelper;
import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.layout.VideoPlayerController;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.bridge.RelayServer;
import com.torletro.wonton.ProductActivation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class HufPalCore implements JavaScriptBridge {
  /**
   * Kept after release, unlike hufHost, so UI-thread posting and resource access still use it.
   */
  final HufHost activity;
  /**
   * Receives script callbacks and starts activities; set to null by release.
   */
  HufHost hufHost;
  private ExecutorService executor;

  public HufPalCore(HufHost activity, HufHost hufContext) {
    this.activity = activity;
    this.hufHost = null;
    this.hufHost = hufContext;
    // Caps concurrent page HTTP requests at ten; extra requests queue.
    this.executor = Executors.newFixedThreadPool(10);
  }

  @Override
  public void release() {
    // shutdownNow interrupts requests in flight and drops queued ones, so their callbacks may
    // never reach the page.
    executor.shutdownNow();
    executor = null;
    hufHost = null;
    MessageDialog.dismissActive();
  }

  @Override
  protected void finalize() throws Throwable {
    // release may already have shut the pool down and nulled it, hence the check.
    if (executor != null) {
      executor.shutdownNow();
    }
    super.finalize();
  }

  public boolean isCLDMSOnly() {
    // The flag is a string resource parsed as int: only "1" gives true, any other number false,
    // and non-numeric text throws NumberFormatException; the flags below follow the same pattern.
    if (Integer.parseInt(hufHost.getString(R.string.CONFIG_ISCLDMSONLY)) == 1) {
      return true;
    } else {
      return false;
    }
  }

  @JavascriptInterface public boolean isEnabledDMR() {
    return App.getConfigBoolean(R.bool.CONFIG_ENABLE_DMR);
  }

  @JavascriptInterface public boolean isEnabledDMS() {
    return App.getConfigBoolean(R.bool.CONFIG_ENABLE_DMS);
  }

  @JavascriptInterface public boolean isEnabledDMC() {
    return App.getConfigBoolean(R.bool.CONFIG_ENABLE_DMC);
  }

  public boolean isEnabledPlayToDMR() {
    // Needs both DMS and DMC enabled.
    return isEnabledDMS() && isEnabledDMC();
  }
  
  public boolean isEnableCLCloud() {
    // The literal comes first, so a null product type simply yields false.
    return "cloud".equals(ProductActivation.getProductType());
  }

  public boolean isEnabledDTSDecoder() {
    // Any nonzero integer enables the decoder, not just 1.
    return App.getInteger(R.integer.CONFIG_ENABLE_DTS_DECODER) != 0;
  }

  public boolean isEnabledAC3Decoder() {
    return App.getInteger(R.integer.CONFIG_ENABLE_AC3_DECODER) != 0;
  }

  public boolean isEnabledDTSPurchase() {
    return App.getInteger(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE) != 0;
  }

  public boolean isAudio() {
    if (Integer.parseInt(hufHost.getString(R.string.CONFIG_AUDIO)) == 1) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isSubtitle() {
    if (Integer.parseInt(hufHost.getString(R.string.CONFIG_SUBTITLE)) == 1) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isPlaybackRepeatedly() {
    if (Integer.parseInt(hufHost.getString(R.string.CONFIG_PLAYBACKREPEATEDLY)) == 1) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isResumeVideoFromHome() {
    if (Integer
        .parseInt(hufHost.getString(R.string.CONFIG_RESUMEVIDEO_FROMHOME)) == 1) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isResumeVideoFromBack() {
    if (Integer
        .parseInt(hufHost.getString(R.string.CONFIG_RESUMEVIDEO_FROMBACK)) == 1) {
      return true;
    } else {
      return false;
    }
  }

  public boolean needsBrowseHighlight() {
    return false;
  }

  /**
   * Failures such as no app able to open the URI are logged and swallowed, so the page gets no
   * error.
   */
  public void browseUrl(String url) {
    Log.v("HufPalCore", "HufPalCore.browseUrl: " + url);
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      hufHost.startActivity(intent);
    } catch (Exception e) {
      Log.e("HufPalCore", e.getLocalizedMessage());
    }
  }

  public void playAudio(String audio) {
    Log.v("HufPalCore", "HufPalCore.playAudio: " + audio);
    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
    Uri uri = Uri.parse(audio);
    i.setDataAndType(uri, "audio/*");
    try {
      hufHost.startActivity(i);
    } catch (Exception e) {
      Log.e("HufPalCore", e.getLocalizedMessage());
    }
  }

  public void playVideo(String videoInfo) {
    Log.v("HufPalCore", "HufPalCore.playVideo: " + videoInfo);
    // REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new one.
    Intent intent = new Intent(hufHost, VideoPlayerController.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    Log.v("HufPalCore", "HufPalCore.playVideo: putExtra jsonVideos");
    // The video JSON is handed over through the static SharedText.text field rather than an intent
    // extra.
    SharedText.text = videoInfo;
    // The player's result returns to the host under VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE.
    hufHost.startActivityForResult(intent, HufHost.VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE);
  }

  public void setKeepScreenOn(boolean enable) {
    Log.v("HufPalCore", "HufPalCore.setKeepScreenOn: " + enable);
    // Window flags are changed on the UI thread, so the work is posted there.
    activity.runOnUiThread(new KeepScreenOnRunnable(this, enable));
  }

  public void popHostActivity() {
    try {
      // Guards against calls made after release nulled hufHost.
      if (hufHost != null) {
        Log.v("HufPalCore", "HufPalCore.popHostActivity()");
        hufHost.finish();
      }
    } catch(Exception ex) {
      Log.w("HufPalCore", "Unexpected exception occurred", ex);
    }
  }

  public void showToast(String message, int length, float xOffset,
      float yOffset) {
    activity.runOnUiThread(new ToastWithMarginRunnable(this, message, length,
        xOffset, yOffset));
  }

  public void showToast(String message, int length) {
    activity.runOnUiThread(new ToastRunnable(this, message, length));
  }

  public void showNativeDialog(String title, String message,
      String highlightFlag, String text, int minLength, int maxLength,
      String positiveButton, String negativeButton, boolean notifyOnCancel,
      DialogInterface.OnClickListener positiveListener,
      DialogInterface.OnClickListener negativeListener) {
    activity.runOnUiThread(new NativeDialogRunnable(this, title, message,
        highlightFlag, text, minLength, maxLength, positiveButton,
        positiveListener, negativeButton, negativeListener, notifyOnCancel));
  }

  public void showNativeDialog(String title, String message,
      String highlightFlag, String text, int minLength, int maxLength,
      String positiveButton, String negativeButton, boolean notifyOnCancel) {
    // Uses the default listeners, which forward the typed text to the page's dialog callbacks.
    showNativeDialog(title, message, highlightFlag, text, minLength, maxLength,
        positiveButton, negativeButton, notifyOnCancel,
        new DlgCallbackListener(this), new DlgCancelCallbackListener(this));
  }

  public void dismissProgressDialog() {
    MessageDialog.dismissActive();
  }

  public void showProgressNativeDialog(String message, String progressMessage,
      double progressRate, DialogInterface.OnClickListener hideListener,
      DialogInterface.OnClickListener cancelListener) {
    activity.runOnUiThread(new ProgressDialogRunnable(this, message,
        progressMessage, progressRate, hideListener, cancelListener));
  }

  public void showWelcomeNativeDialog(String title, String message,
      String linkFlag, String highlightFlag, String positiveButton,
      String negativeButton, boolean notifyOnCancel) {
    // Arguments are reordered to match the runnable constructor, which takes highlightFlag before
    // linkFlag and the negative label before the positive one.
    activity.runOnUiThread(new WelcomeDialogRunnable(this, title, message,
        highlightFlag, linkFlag, negativeButton, positiveButton, notifyOnCancel));
  }

  public void showNetworkNativeDialog(String currentConnection,
      String ipAddress, String macAddress, String gateway) {
    activity.runOnUiThread(new NetworkInfoDialogRunnable(this,
        currentConnection, ipAddress, macAddress, gateway));
  }

  /**
   * The header argument is a JSON object string; e.g. {"X-A":"1"} adds header X-A: 1, and
   * unparsable JSON just adds no extra headers.
   */
  public void sendXmlHttpRequest(int id, String url, String method,
      String contentType, String body, String header) {
    HttpUriRequest request = null;
    // To store multiple headers
    Map<String, String> mapHeaders = new HashMap<String, String>();
    try {
      JSONObject json = new JSONObject(header);
      Iterator<String> headerKeys = json.keys();
      while (headerKeys.hasNext()) {
        String key = headerKeys.next();
        // getString coerces non-string values, so a number 5 becomes header value "5".
        String value = json.getString(key);
        mapHeaders.put(key, value);
      }
    } catch (JSONException e) {
      // There's no additional header added.
    }

    // Only "post" in any case builds a POST; every other method, including "PUT", becomes a GET
    // that ignores body and contentType.
    if (method.equalsIgnoreCase("post")) {
      HttpPost post = new HttpPost(url);
      try {
        // The body is encoded as UTF-8.
        post.setEntity(new StringEntity(body, "UTF-8"));
        // An empty contentType leaves the Content-Type header unset.
        if(contentType.length() > 0)
          post.addHeader("Content-Type", contentType);
        request = post;
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      // Append other properties to header.
      Iterator<Map.Entry<String, String>> it = mapHeaders.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry pairs = (Map.Entry) it.next();
        post.addHeader("" + pairs.getKey(), "" + pairs.getValue());
      }
    } else {
      HttpGet get = new HttpGet(url);
      for (Map.Entry<String, String> entry : mapHeaders.entrySet()) {
        get.addHeader(entry.getKey(), entry.getValue());
      }
      request = get;
    }
    // Returns at once; the response arrives later through huf.pal._httpCallback with this id.
    this.executor.execute(new HttpRequestRunnable(this, this.hufHost, id, request));
  }

  public Point getWindowSize() {
    View view = hufHost.getWindow().getDecorView();
    // Decor view sizes are 0 until the view has been laid out.
    return new Point(view.getWidth(), view.getHeight());
  }

  public Point getDisplaySize() {
    // API 13 and later use Display.getSize; older versions fall back to the separate width and
    // height getters.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? getScreenSizeCompat()
        : new Point(getWidth(), getHeight());
  }

  @TargetApi(13)
  private Point getScreenSizeCompat() {
    Point screenSize = new Point();
    hufHost.getWindowManager().getDefaultDisplay().getSize(screenSize);
    return screenSize;
  }

  public int getWidth() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? getScreenSizeCompat().x
        : hufHost.getWindowManager().getDefaultDisplay().getWidth();
  }

  public int getHeight() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? getScreenSizeCompat().y
        : hufHost.getWindowManager().getDefaultDisplay().getHeight();
  }

  public float getDensity() {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.density;
  }

  public int getRotation() {
    // Landscape maps to 0, every other orientation, including undefined, to 1.
    return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0
        : 1;
  }

  public boolean isDebuggable() {
    // Tests the FLAG_DEBUGGABLE bit of the application flags.
    boolean isDebuggable = (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    if (isDebuggable) {
      Log.d("HufPalCore", "FLAG_DEBUGGABLE = true");
    } else {
      Log.d("HufPalCore", "FLAG_DEBUGGABLE = false");
    }
    return isDebuggable;
  }

  public void freeMemory() {
    LogHelper.logMessage("d", "HufPalCore", "invoke WebRuntime.freeMemory()");

    activity.webView.freeMemory();
    // true also removes the on-disk cache files, not only memory.
    activity.webView.clearCache(true);
    activity.deleteDatabase("webview.db");
    activity.deleteDatabase("webviewCache.db");
    activity.webView.destroyDrawingCache();
  }

  public int getTcpRelayPort () { 
    // The relay listens from the first time the page asks for its port.
    RelayServer relay = RelayServer.getInstance();
    // Port 0 is taken as not listening yet, so start runs only then and later calls return the
    // same port.
    if (relay.getPort() == 0) {
      relay.start();
    }
    return relay.getPort(); 
  }

  public boolean isUSBShared() {
    boolean isUSBShared = Environment.getExternalStorageState().equals(
        Environment.MEDIA_SHARED);
    return isUSBShared;
  }

  /**
   * Turns a display string into a resource name; e.g. "Hello, world (beta)." loses ()[].:© to give
   * "Hello, world beta", then "- ?!,/’'" become "_" to give "Hello__world_beta", and "__"
   * collapses to give "Hello_world_beta".
   */
  public String getStringFromResource(String strResource) {
    String strResourceName = strResource.replaceAll("[\\(\\)\\[\\].:©]", "");
    strResourceName = strResourceName
        .replaceAll("[- ?!,/’\']", "_").replace("__", "_");
    if (strResourceName.startsWith("_")) {
      // Only one leading underscore is stripped.
      strResourceName = strResourceName.replaceFirst("_", "");
    }
    int nResourceId = activity.getResources().getIdentifier(strResourceName,
        "string", activity.getPackageName());

    String strMessageText = "";
    // getIdentifier returns 0 when no such string exists, and the caller then receives an empty
    // string.
    if (nResourceId == 0) {
      Log.e("HufPalCore", "MULTI-LANG: getStringFromResource() cannot find "
          + "string= " + strResourceName + ", ID= " + nResourceId);
    } else {
      strMessageText = activity.getString(nResourceId);
    }
    return strMessageText;
  }

  public void killSelfProcess() {
    Log.e("HufPalCore", "killSelfProcess: kill the process for wrong behavior");
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public int getHighlightState() {
    return 1;
  }

  public int getNormalState() {
    return 0;
  }
}

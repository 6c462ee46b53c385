/*
 * Gives a JavaScript host (HufHost) network, battery, system-settings and media-scanner helpers.
 * Asynchronous results are delivered by calling a named JavaScript function. The settings
 * launchers store a callback name that the matching on...Result method invokes later. scanMedia
 * stores one that the scanner client fires when a scan completes. getHTTPStatus passes its
 * callback to an HttpStatusThread. The scanner connection is opened in the constructor and closed
 * by release(), which also drops the host. Several connectivity checks exist both as a static form
 * taking a Context and as an instance form that uses App.getContext().
 */
package com.torletro.huf4android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.torletro.ads.HostAddresses;
import com.torletro.ads.LogHelper;
import com.torletro.ads.MediaUriUtil;
import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.spark.cache.ThumbnailManager;

public class NetworkMediaBridge implements JavaScriptBridge {
    static final String logTag = NetworkMediaBridge.class.getSimpleName();

    /**
     * Each pending field holds at most one callback name, so a second request made before the
     * first result arrives replaces it.
     */
    private String pendingWifiCallback = null;
    private String pendingMiracastCallback = null;
    /**
     * Set by scanMedia and cleared by the scanner client only after it has invoked the callback.
     */
    String pendingScanCallback = null;

    HufHost host;

    private MediaScannerConnection scannerConnection;

    /**
     * connect() is asynchronous, so a scanMedia call made before onMediaScannerConnected finds the
     * connection not yet established and scans nothing.
     */
    public NetworkMediaBridge(HufHost host) {
        this.host = host;
        scannerConnection = new MediaScannerConnection(host, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                LogHelper.logMessage("d", logTag, "Connected to Media Scanner Service");
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // A null URI means the scan failed, so no correction is made and no callback
                // fires.
                LogHelper.logMessage("d", logTag, "Scanned file= " + path);
                LogHelper.logMessage("d", logTag, "Scanned URI= " + uri);
                if (uri == null) return;

                // NOTE: If the time stamp from a photo is future than now
                // we should update the dateTaken with now.
                if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                    // Only URIs under the external images table get this check. A datetaken later
                    // than the current clock is clamped to now, so a value one hour ahead is
                    // rewritten to the current System.currentTimeMillis().
                    String[] projection = new String[] {
                        "datetaken"
                    };
                    ContentResolver resolver = App.getContext().getContentResolver();
                    Cursor cursor = resolver.query(uri,
                            projection,
                            null,
                            null,
                            null);
                    if (cursor == null) return;
                    int date_taken_index = cursor.getColumnIndex("datetaken");
                    long now = System.currentTimeMillis();
                    if (cursor.moveToFirst()) {
                        long test = cursor.getLong(date_taken_index);
                        if (test > now) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("datetaken", now);
                            resolver.update(uri, contentValues, null, null);
                            LogHelper.logMessage("d", logTag, "Updated dateTaken " + test + " -> " + now);
                        }
                    }
                    cursor.close();
                }

                // This step runs for every non-null URI and uses the URI's trailing numeric id as
                // image_id. A stored thumbnail row is preferred; otherwise ThumbnailManager is
                // asked for a MICRO_KIND thumbnail. An exception leaves the path as the empty
                // string.
                String thumbnailDataPath = "";
                long id = ContentUris.parseId(uri);
                ContentResolver resolver = App.getContext().getContentResolver();
                String[] thumbImageProjection = new String[] {
                    MediaStore.Images.ImageColumns.DATA
                };

                try {
                    Cursor thumbnailCursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbImageProjection, "image_id=" + id, null, null);
                    if (thumbnailCursor != null && thumbnailCursor.moveToFirst()) {
                        thumbnailDataPath = thumbnailCursor.getString(0);
                    } else {
                        thumbnailDataPath = ThumbnailManager.getThumbnail(resolver, id, path, MediaStore.Images.Thumbnails.MICRO_KIND);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After release() the host is null, so scan results that arrive later are dropped.
                // The callback name is cleared after firing so it is not delivered twice.
                if ((NetworkMediaBridge.this.host != null) && (pendingScanCallback != null)) {
                    StringBuilder js_code = new StringBuilder(1024);
                    js_code.append("{\"path\":\"").append(escapeJsonString(path)).append("\",");
                    js_code.append("\"uri\":\"").append(escapeJsonString(uri.toString())).append("\",");
                    js_code.append("\"albumArtURI\":\"").append(escapeJsonString(thumbnailDataPath.toString())).append("\"}");
                    NetworkMediaBridge.this.host.CallJSFunction(pendingScanCallback, new String[] {js_code.toString()});
                    pendingScanCallback = null;
                }
            }
        });
        scannerConnection.connect();
    }

    private static String escapeJsonString(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>' || c == '\'') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void release() {
        if (scannerConnection.isConnected()) {
            scannerConnection.disconnect();
        }
        host = null;
    }

    /**
     * Builds a JSON array by string concatenation, with a comma before every element except the
     * first. Two addresses a and b give ["a","b"], and zero addresses give [].
     */
    public String getLocalIPList() {
        int count = HostAddresses.countHostAddresses();

        String ret = "[";

        for(int i = 0; i < count; i++) {
            if(i > 0) {
                ret += "," ;
            }

            String addr = HostAddresses.getHostAddressAt(i);

            ret += "\"" + addr + "\"" ;

            LogHelper.logMessage("d", logTag, addr);
        }

        ret += "]";

        LogHelper.logMessage("d", logTag, ret);

        return ret;
    }

    /**
     * Returns WifiManager's WIFI_STATE_* integer unchanged for the caller to interpret.
     */
    public int getWifiState() {
        WifiManager wifi = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getWifiState();
    }

    /**
     * The callback name is stored before the settings screen opens, so onWifiSettingsResult can
     * invoke it when that activity returns.
     */
    public void startWifiSettings(String callback) {
        this.pendingWifiCallback = callback;

        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        host.startActivityForResult(intent, HufHost.WIFI_SETTINGS_REQUEST_CODE);
    }

    /**
     * resultCode and data are ignored, and the JavaScript function is called with no arguments.
     */
    public void onWifiSettingsResult(int resultCode, int requestCode, Intent data) {
        if(pendingWifiCallback != null) {
            host.CallJSFunction(pendingWifiCallback, null);
        }
    }

    /**
     * If no activity handles this action, the throw is caught and only logged. The callback name
     * has already been stored at that point.
     */
    public void startMiracastSettings(String callback) {
        try {
            this.pendingMiracastCallback = callback;

            Intent intent = new Intent("com.nvidia.settings.MIRACAST_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            host.startActivityForResult(intent, HufHost.MIRACAST_SETTINGS_REQUEST_CODE);
        } catch (Throwable t) {
            Log.w(logTag, "Error: startMiracastSettings: ", t);
        }
    }

    public void onMiracastSettingsResult(int resultCode, int requestCode, Intent data) {
        if(pendingMiracastCallback != null) {
            host.CallJSFunction(pendingMiracastCallback, null);
        }
    }

    /**
     * Reports only whether the Wi-Fi network is connected. A device with no Wi-Fi NetworkInfo
     * gives false.
     */
    public static boolean isWifiConnected(Context nContext) {
        ConnectivityManager cm = (ConnectivityManager) nContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result;

        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(netInfo == null) {
            Log.d("TAG", "isEthernetConnected isWifiConnected netInfo == null");
            result = false;
        } else{
            result = netInfo.isConnected();
        }
        return result;
    }

    /**
     * Same check as the static form, using the application context.
     */
    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result;

        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(netInfo == null) {
            Log.d("TAG", "isEthernetConnected isWifiConnected netInfo == null");
            result = false;
        } else{
            result = netInfo.isConnected();
        }
        return result;
    }

    /**
     * TYPE_ETHERNET needs API level 13, hence the annotation. A null Context, a null
     * ConnectivityManager or missing ethernet info each give false.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static boolean isEthernetConnected(Context nContext) {
        boolean result;
        if (nContext == null) result = false;
        else {
            final ConnectivityManager cm = (ConnectivityManager) nContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) result = false;
            else{
                NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if(netInfo == null) {
                    result = false;
                } else{
                    result = netInfo.isConnected();
                }
            }
        }
        return result;
    }

    public boolean isEthernetConnected() {
        return NetworkMediaBridge.isEthernetConnected(App.getContext());
    }

    /**
     * Returns true as soon as any network is both available and connected. A null or empty list
     * gives false. Unlike checkNetWork, mobile networks count here.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfoA = cm.getAllNetworkInfo();
        if(netInfoA != null && netInfoA.length > 0) {
            NetworkInfo[] infos = netInfoA;
            int count = netInfoA.length;

            for(int i = 0; i < count; ++i) {
                NetworkInfo netInfo = infos[i];
                if(netInfo.isAvailable() && netInfo.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only Wi-Fi or ethernet counts, so a device that is online through mobile data alone gives
     * false. The log text records whether auto-upload may proceed.
     */
    public static boolean checkNetWork(Context nContext) {
        boolean ret;
        if(!(isWifiConnected(nContext) || isEthernetConnected(nContext))) {
            ret = false;
            LogHelper.logMessage("d", logTag, "[checkNetWork] AP can not autoupload ");
        } else {
            ret = true;
            LogHelper.logMessage("d", logTag, "[checkNetWork] AP can autoupload ");
        }

        return ret;
    }

    /**
     * Applies the same rule as the static form, using the instance Wi-Fi and ethernet checks.
     */
    public boolean checkNetWork() {
        boolean ret;
        if(!(isWifiConnected() || isEthernetConnected())) {
            ret = false;
            LogHelper.logMessage("d", logTag, "[checkNetWork] AP can not autoupload ");
        } else {
            ret = true;
            LogHelper.logMessage("d", logTag, "[checkNetWork] AP can autoupload ");
        }

        return ret;
    }

    public static boolean isBatteryLow(Context nContext) {
        // Registering a null receiver just returns the sticky battery broadcast. For example,
        // level 14 on scale 100 gives 14.0, which is below 15, so the result is true. If both
        // extras are missing, -1 / -1 gives 100 and the result is false.
        Intent batteryStatus = nContext.registerReceiver((BroadcastReceiver)null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = (float)level / (float)scale * 100.0F;
        return batteryPct < 15.0F;
    }

    public static boolean isCharging(Context nContext) {
        // Only BATTERY_STATUS_CHARGING counts, so a battery reported as full reads as not
        // charging.
        Intent batteryStatus = nContext.registerReceiver((BroadcastReceiver)null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The default of BATTERY_STATUS_UNKNOWN makes a missing extra read as not charging.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public boolean isWifiApEnabled() {
        boolean result = false;
        WifiManager wifi = (WifiManager)App.getContext().getSystemService(Context.WIFI_SERVICE);

        try {
            // The method is looked up by name at runtime. If it is absent, or the lookup or call
            // fails with one of the caught exceptions, the result stays false.
            Method method = wifi.getClass().getMethod("isWifiApEnabled", new Class[0]);
            if(method != null) {
                result = ((Boolean)method.invoke(wifi, new Object[0])).booleanValue();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void invokeOnCameraFinishCallback() {
    }

    /**
     * The callback name is stored before scanning. If the connection is not up, nothing is scanned
     * and the failure is only logged. A null MIME type lets the scanner infer the type from the
     * file extension.
     */
    public void scanMedia(String path, String callback) {
        pendingScanCallback = callback;

        if (scannerConnection.isConnected()) {
            scannerConnection.scanFile(path, null);
        } else {
            LogHelper.logMessage("e", logTag, "Media Scanner Connection has not been established");
        }
    }

    /**
     * Parses the text after the last underscore as the id, so a path ending in _42 gives 42. With
     * no underscore the whole string is parsed, and a non-numeric tail throws
     * NumberFormatException.
     */
    @JavascriptInterface
    public void deleteImageThumbnail(String path) {
	    // convert to MediaStore_Images_Thumbnails_ID from DATA
	    long id = Long.valueOf(path.substring(path.lastIndexOf('_')+1));
	    
	    ThumbnailManager.deleteThumbnail(App.getContext().getContentResolver(), id);
	}

	/**
	 * Returns at once; the JSON result reaches the callback later from the new thread. The
	 * thread's constructor takes url before ticket, which is the reverse of this method's
	 * parameter order.
	 */
	public void getHTTPStatus(final String ticket, final String url, final String callback) {
		new HttpStatusThread(this, url, ticket, callback).start();
	}
	
	/**
	 * The string is parsed into a Uri, and path resolution is delegated to MediaUriUtil with the
	 * host as its context.
	 */
	public String getFilePathByUri(String uriString) {
		Log.i(logTag, "getFilePathByUri: "+uriString);
		Uri uri = Uri.parse(uriString);
		return MediaUriUtil.getPathFromUri(host, uri);
	}
	
	
	/**
	 * The size lookup is delegated entirely to MediaUriUtil.
	 */
	public long getFileSizeFromPath(String path) {
		return MediaUriUtil.getFileSize(path);
	}
}

/*
 * Gives the web page one JavaScript-callable entry point that takes a method name and a JSON array
 * of arguments, copies the array into an Object array, and dispatches on the name. Lifecycle and
 * callback-based calls go to the UPnPMediaServer created in the constructor, while sharing flags,
 * device access and play-to URIs go to static UPnPMediaServer methods. Getters return their answer
 * as a string, while the other calls and any unknown name return null. release destroys the same
 * manager that uninit does.
 */
package com.torletro.dms.access;

import android.webkit.JavascriptInterface;

import com.torletro.dms.json.JsonArray;
import com.torletro.dms.json.JsonException;
import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.jsbridge.JsBridge;

/**
 * @class NativeBridge
 * 
 * Forward calls from JavaScript to Native throughout DMS manager.
 */
public class NativeBridge implements JavaScriptBridge
{

    private JsBridge jsInterface = null;

    /**
     * Built once in the constructor around the same JsBridge and used for the whole life of this
     * bridge.
     */
    private UPnPMediaServer dmsManager = null;

    public NativeBridge(JsBridge jsInterface)
    {
        this.jsInterface = jsInterface;
        this.dmsManager = new UPnPMediaServer(this.jsInterface);
    }

    /**
     * Dispatch JavaScript function calls to UPnP MediaServer.
     *  
     */
    @JavascriptInterface
    public String callNativeUPnPMethod(String method, String dmsArg)
    {
        // Stays null for commands that return nothing, for unknown method names and when the
        // arguments fail to parse.
        String result = null;
        JsonArray jsonArgs;
        try {
            // dmsArg must be JSON array text; a JsonException is caught below, its stack trace
            // printed, and null returned.
            jsonArgs = new JsonArray(dmsArg);
            int len = jsonArgs.values.size();
            // Left null when the array is empty, as for stopDMS called with "[]".
            Object[] params = null;
            if (len > 0) {
                params = new Object[len];
                for (int i = 0 ; i < len ; i++) {
                    params[i] = jsonArgs.get(i);
                }
            }
            if (method.equals("startDMS")) {
                // Arguments are positional: startDMS with ["Living Room","onStarted"] gives
                // serverName "Living Room" and callback "onStarted".
                String serverName = params[0].toString();
                String callback = params[1].toString();
                this.dmsManager.startDms(serverName, callback);
            }
            else if (method.equals("stopDMS")) {
                this.dmsManager.stopDms();
            }
            else if (method.equals("startHTTPServer")) {
                String callback = params[0].toString();
                // The cast requires the second element to be a Boolean object, as do the other
                // Boolean casts below for their first element.
                Boolean callByStartDms = (Boolean) params[1];
                this.dmsManager.startHttpServer(callback, callByStartDms);
            }
            else if (method.equals("stopHTTPServer")) {
                this.dmsManager.stopHttpServer();
            }
            else if (method.equals("modifyServerName")) {
                String newServerName = params[0].toString();
                this.dmsManager.setServerName(newServerName);
            }
            else if (method.equals("restartDMS")) {
                String newServerName = params[0].toString();
                this.dmsManager.restartDms(newServerName);
            }
            else if (method.equals("setShareVideo")) {
                Boolean share = (Boolean) params[0];
                UPnPMediaServer.setShareVideo(share);
            }
            else if (method.equals("setShareAudio")) {
                Boolean share = (Boolean) params[0];
                UPnPMediaServer.setShareAudio(share);
            }
            else if (method.equals("setShareImage")) {
                Boolean share = (Boolean) params[0];
                UPnPMediaServer.setShareImage(share);
            }
            else if (method.equals("getShareVideo")) {
                Boolean share = (Boolean) params[0];
                // The boolean result is turned into text by concatenation, so the page receives
                // "true" or "false".
                result = "" + UPnPMediaServer.isShareVideo(share);
            }
            else if (method.equals("getShareAudio")) {
                Boolean share = (Boolean) params[0];
                result = "" + UPnPMediaServer.isShareAudio(share);
            }
            else if (method.equals("getShareImage")) {
                Boolean share = (Boolean) params[0];
                result = "" + UPnPMediaServer.isShareImage(share);
            }
            else if (method.equals("allowDevice")) {
                String mac = params[0].toString();
                UPnPMediaServer.allowMac(mac);
            }
            else if (method.equals("blockDevice")) {
                String mac = params[0].toString();
                UPnPMediaServer.denyMac(mac);
            }
            else if (method.equals("setAutoAllow")) {
                Boolean autoAllow = (Boolean) params[0];
                UPnPMediaServer.setAutoAllow(autoAllow);
            }
            else if (method.equals("isAutoAllowAccess")) {
                result =
                        "" + UPnPMediaServer.isAutoAllow();
            }
            else if (method.equals("blockAll")) {
                // blockAll empties the access list rather than naming devices one by one.
                UPnPMediaServer.clearAccessList();
            }
            else if (method.equals("getAccessControlList")) {
                // The list is delivered later through the callback id, not through the return
                // value, so result stays null.
                String callbackID = params[0].toString();
                this.dmsManager.requestAccessControlList(callbackID);
            }
            else if (method.equals("getLocalPlayToUri")) {
                String type = params[0].toString();
                String objectId = params[1].toString();
                // The play-to URI string is handed back directly as the result.
                result = UPnPMediaServer.getLocalPlayToUri(type, objectId);
            }
            else if (method.equals("getLocalAlbumArtUri")) {
                String type = params[0].toString();
                String objectId = params[1].toString();
                result = UPnPMediaServer.getLocalAlbumArtUri(type, objectId);
            }
            else if (method.equals("getDMSStatus")) {
                result = this.dmsManager.getDmsState();
            }
            else if (method.equals("getHTTPServerStatus")) {
                result = this.dmsManager.getHttpState();
            }
            else if (method.equals("allowRequest")) {
                Boolean allow = (Boolean) params[0];
                UPnPMediaServer.answerAccessRequest(allow);
            }
            else if (method.equals("uninit")) {
                // Same teardown as release(), reached from the page.
                this.dmsManager.destroy();
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The host releases its page bridges when it is destroyed.
     */
    @Override
    public void release()
    {
        this.dmsManager.destroy();
    }
}

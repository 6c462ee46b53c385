/*
 * Runs a UPnP media renderer from shared static state. The constructor resets that state and
 * builds the three services. HttpServer routes each request to handleDescriptionRequest,
 * handleControlRequest or handleEventRequest, and serviceFor picks the target service by matching
 * the path exactly. RenderingControlService's set actions validate with checkArguments, consult
 * isRequestAllowed, store through the setters here and forward the call with dispatchCallback.
 * Each state setter stores its value and, while the matching service exists, pushes it into that
 * service's state variable so subscribers are told.
 */
package com.torletro.dmr.renderer;

import com.torletro.dms.access.ActionResponse;
import com.torletro.dms.access.MediaServer;
import com.torletro.dms.access.UPnPService;
import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.JsonObject;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpResponse;
import com.torletro.dms.spark.core.Argument;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.core.UPnP;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.StreamUtil;
import com.torletro.dms.spark.util.XmlUtil;
import com.torletro.jsbridge.JsBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The UPnP MediaRenderer device: its description and the AVTransport, RenderingControl and
 * ConnectionManager services. Actions that need the player go to the page through the bridge;
 * the player's state, copied in by the app through the static setters, is what the Get* actions
 * return and what the LastChange events carry. Everything is static, as DmrRenderer expects.
 */
public final class DmrEngine {
    /**
     * Page function the bridge is asked to run in dispatchCallback; it receives the action name
     * and the JSON text of its arguments.
     */
    static final String callbackFunction = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";

    /**
     * Set only by the constructor and read both for assets and for callbacks; while null,
     * loadAsset returns no bytes, so every description GET gets 404, and dispatchCallback returns
     * false.
     */
    private static JsBridge jsBridge = null;
    /**
     * Replaced with a fresh "uuid:"-prefixed value on each construction, so a new engine serves a
     * new UDN in DMR.xml.
     */
    private static String uuid = "";
    private static String deviceName = "";
    private static String rootUrl = "";
    /**
     * Read by set actions only after their arguments pass validation, so malformed input still
     * gets its own error code while control is refused.
     */
    private static boolean requestAllowed = true;

    /**
     * Created by the constructor and set to null by release; every setter tests for null, so state
     * can be stored before construction or after release without eventing.
     */
    static AVTransportService avTransport = null;
    static RenderingControlService renderingControl = null;
    static RendererConnectionManager connectionManager = null;

    // The player's state as the app reports it. Duration and position are in seconds.
    private static String playState = "NO_MEDIA_PRESENT";
    private static String playStatus = "OK";
    private static String playStatusDetail = "";
    private static String playMode = "NORMAL";
    private static Integer playSpeed = 1;
    private static Integer duration = 0;
    private static Integer position = 0;
    private static Integer volume = 50;
    private static Boolean mute = false;

    // Set by a controller's SetAVTransportURI.
    static String currentUri = "";
    static String currentUriMetaData = "";

    /**
     * Resets the bridge, UUID, name (null or empty becomes the default), current URI and
     * permission flag, then builds fresh services. The player state fields are not reset, so a new
     * RenderingControlService starts from the last reported volume and mute.
     */
    public DmrEngine(String name, JsBridge bridge) {
        jsBridge = bridge;
        uuid = "uuid:" + UPnP.generateUuid();
        deviceName = (name == null || name.length() == 0) ? "Android MediaRenderer" : name;
        currentUri = "";
        currentUriMetaData = "";
        requestAllowed = true;
        avTransport = new AVTransportService();
        renderingControl = new RenderingControlService();
        connectionManager = new RendererConnectionManager();
    }

    public static String getUuid() {
        return uuid;
    }

    /**
     * Stops and drops each service, so later state setters only store values; the bridge, UUID and
     * name stay until the next construction.
     */
    public static void release() {
        if (avTransport != null) {
            avTransport.stop();
            avTransport = null;
        }
        if (renderingControl != null) {
            renderingControl.stop();
            renderingControl = null;
        }
        if (connectionManager != null) {
            connectionManager.stop();
            connectionManager = null;
        }
        rootUrl = "";
    }

    /**
     * Takes effect on the next description GET, since loadDescription reads deviceName on each
     * request.
     */
    public static void setDeviceName(String name) {
        deviceName = (name == null || name.length() == 0) ? "Android MediaRenderer" : name;
    }

    public static void setServerAddress(String host, int port) {
        rootUrl = "http://" + host + ":" + port + "/";
        Logger.log("DMREngine", "[setServerAddress] DMR Location: " + rootUrl);
    }

    public final void setRequestAllowed(Boolean allowed) {
        // Null counts as allowed; only an explicit false refuses control.
        requestAllowed = allowed == null || allowed.booleanValue();
    }

    static boolean isRequestAllowed() {
        return requestAllowed;
    }

    /* #region player state */
    public static void setPlayState(String value) {
        playState = value;
        // Changing the variable queues an event for subscribers; with no service the value is only
        // stored.
        if (avTransport != null) avTransport.change(avTransport.transportState, value);
    }

    public static String getPlayState() {
        return playState;
    }

    public static void setPlayStatus(String value) {
        playStatus = value;
        if (avTransport != null) avTransport.change(avTransport.transportStatus, value);
    }

    public static String getPlayStatus() {
        return playStatus;
    }

    public static void setPlayStatusDetail(String value) {
        // Unlike most setters here this raises no event, as no state variable is kept for the
        // detail.
        playStatusDetail = value;
    }

    public static String getPlayStatusDetail() {
        return playStatusDetail;
    }

    public static void setPlayMode(String value) {
        playMode = value;
        if (avTransport != null) avTransport.change(avTransport.currentPlayMode, value);
    }

    public static String getPlayMode() {
        return playMode;
    }

    public static void setPlaySpeed(Integer value) {
        playSpeed = value;
        // Evented as decimal text, so a speed of 1 becomes "1".
        if (avTransport != null) avTransport.change(avTransport.transportPlaySpeed, String.valueOf(value));
    }

    public static Integer getPlaySpeed() {
        return playSpeed;
    }

    public static void setDuration(Integer value) {
        duration = value;
        // Evented in H:MM:SS form, so 3725 seconds becomes "1:02:05".
        if (avTransport != null) avTransport.change(avTransport.currentTrackDuration, formatTime(value));
    }

    public static Integer getDuration() {
        return duration;
    }

    /** Position is not evented: controllers poll it with GetPositionInfo. */
    public static void setPosition(Integer value) {
        position = value;
    }

    public static Integer getPosition() {
        return position;
    }

    public static void setVolume(Integer value) {
        volume = value;
        // Evented as decimal text, so 30 becomes "30".
        if (renderingControl != null) renderingControl.change(renderingControl.volumeVar, String.valueOf(value));
    }

    public static Integer getVolume() {
        return volume;
    }

    public static void setMute(Boolean value) {
        mute = value;
        // Evented as "1" or "0"; null becomes "0".
        if (renderingControl != null) renderingControl.change(renderingControl.muteVar, formatBoolean(value));
    }

    public static Boolean getMute() {
        return mute;
    }
    /* #endregion */

    /** Seconds as the UPnP H+:MM:SS time. */
    static String formatTime(Integer seconds) {
        // Null or negative input counts as 0, giving "0:00:00".
        int s = (seconds == null || seconds < 0) ? 0 : seconds;
        // Hours are neither capped nor padded: 3725 gives 1:02:05 and 90000 gives 25:00:00.
        return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    static String formatBoolean(Boolean value) {
        return (value != null && value) ? "1" : "0";
    }

    /**
     * Checks that each named input argument is present and that InstanceID is "0". Returns the
     * error response to send, or null when the input is good.
     */
    static ActionResponse checkArguments(ArgumentList input, int invalidInstanceError, String... names) {
        // Presence of every name is checked before InstanceID's value, so a missing argument
        // reports 402 even when InstanceID is also wrong.
        for (String name : names) {
            if (argument(input, name) == null) {
                return error(402, "Invalid Args");
            }
        }
        // InstanceID's value is used without a null test, so callers list "InstanceID" among
        // names; whitespace is trimmed, so " 0 " passes while "00" does not.
        if (!"0".equals(argument(input, "InstanceID").trim())) {
            // The code is chosen by the caller; RenderingControlService passes 702.
            return error(invalidInstanceError, "Invalid InstanceID");
        }
        return null;
    }

    /** The text of an input argument ("" when empty), or null when the controller did not send it. */
    static String argument(ArgumentList input, String name) {
        Argument arg = input.findArgument(name);
        if (arg == null) {
            return null;
        }
        String value = arg.getValueNode().value;
        // An argument sent empty yields "", which callers can tell apart from one never sent.
        return value == null ? "" : value;
    }

    static ActionResponse error(int code, String description) {
        // The response has no out arguments; the given code replaces the default status 200.
        ActionResponse rsp = new ActionResponse();
        rsp.status = code;
        rsp.statusMsg = description;
        return rsp;
    }

    /** Refusal sent while the app does not allow controllers to drive the player. */
    static ActionResponse notAllowed() {
        return error(606, "Action not authorized");
    }

    /**
     * Hands a controller's action to the page: the action name and its arguments as JSON, plus
     * any extra name/value pairs.
     */
    static boolean dispatchCallback(String action, ArgumentList input, String... extra) {
        JsonObject param = new JsonObject();
        try {
            // Every input argument is copied, whether or not the action needs it; a null value is
            // sent as "".
            for (int i = 0; i < input.size(); i++) {
                Argument arg = input.getArgument(i);
                String value = arg.getValueNode().value;
                param.put(arg.getName(), value == null ? "" : value);
            }
            // Extras are read as name/value pairs; with an odd count the last name is skipped, and
            // a name equal to an argument name overwrites that argument.
            for (int i = 0; i + 1 < extra.length; i += 2) {
                param.put(extra[i], extra[i + 1]);
            }
        } catch (JsonException e) {
            Logger.warn("DMREngine", "[dispatchCallback] action = " + action + " JSONException: " + e.getMessage());
            return false;
        }
        // Read once into a local so the null test and the call use the same bridge.
        JsBridge bridge = jsBridge;
        if (bridge == null) {
            return false;
        }
        // For example SetVolume gives the action "SetVolume" and
        // {"InstanceID":"0","Channel":"Master","DesiredVolume":"30"}.
        String[] arguments = {action, param.toString()};
        bridge.AddJSFunction(callbackFunction, arguments);
        return true;
    }

    /* #region HTTP requests */

    /** GET / is the device description; the SCPDs come from the assets. */
    static void handleDescriptionRequest(HttpRequest request) {
        String uri = request.getUri();
        // The query string is dropped before matching, so "/?x=1" still serves the device
        // description.
        int query = uri.indexOf('?');
        if (query >= 0) {
            uri = uri.substring(0, query);
        }
        byte[] data;
        if (uri.equals("/")) {
            data = loadDescription();
        } else if (uri.equals("/" + AVTransportService.SCPDURL)
                || uri.equals("/" + RenderingControlService.SCPDURL)
                || uri.equals("/" + RendererConnectionManager.SCPDURL)) {
            // The request path is appended to "description", e.g.
            // description/MediaRenderer_RenderingControl/scpd.xml.
            data = loadAsset("description" + uri);
        } else {
            data = new byte[0];
        }
        // An empty result covers both an unknown path and a missing or unreadable asset; each gets
        // 404.
        if (data.length == 0) {
            request.sendStatus(404);
            return;
        }
        HttpResponse response = new HttpResponse();
        response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        response.statusCode = 200;
        response.setContent(data, true);
        if (!request.post(response)) {
            Logger.log("DMREngine", "[handleDescriptionRequest] Send response error!");
        }
    }

    /** DMR.xml with this engine's UDN and friendly name filled in. */
    private static byte[] loadDescription() {
        byte[] data = loadAsset("description/DMR.xml");
        if (data.length == 0) {
            return data;
        }
        // The name is XML-escaped so a name holding & or < keeps the document well formed.
        StringBuilder name = XmlUtil.escape(new StringBuilder(deviceName));
        // Only empty friendlyName and UDN elements are filled; an asset with those elements
        // already holding text is served with them unchanged.
        String xml = new String(data)
                .replace("<friendlyName></friendlyName>", "<friendlyName>" + name + "</friendlyName>")
                .replace("<UDN></UDN>", "<UDN>" + uuid + "</UDN>");
        try {
            return xml.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return xml.getBytes();
        }
    }

    private static byte[] loadAsset(String path) {
        JsBridge bridge = jsBridge;
        if (bridge == null || bridge.getActivity() == null) {
            return new byte[0];
        }
        try {
            // Read from the Android assets of the bridge's activity; an open or read failure gives
            // an empty array.
            InputStream is = bridge.getActivity().getAssets().open(path);
            return StreamUtil.readStream(is);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Matches the whole path exactly, e.g. /MediaRenderer_RenderingControl/control; a query string
     * or trailing slash gives null, and so does a matching service that has been released.
     */
    private static UPnPService serviceFor(String uri, String suffix) {
        if (uri.equals("/" + AVTransportService.path + suffix)) {
            return avTransport;
        } else if (uri.equals("/" + RenderingControlService.path + suffix)) {
            return renderingControl;
        } else if (uri.equals("/" + RendererConnectionManager.path + suffix)) {
            return connectionManager;
        }
        return null;
    }

    /** A SOAP action, passed to the service its control URL names. */
    static void handleControlRequest(HttpRequest request) {
        // An unknown URL or a released service gets a bare 400 rather than a SOAP fault.
        UPnPService service = serviceFor(request.getUri(), "/control");
        if (service == null) {
            request.sendStatus(400);
            return;
        }
        service.executeAction(new ActionRequest(request));
    }

    /** GENA SUBSCRIBE, renewal and UNSUBSCRIBE on a service's event URL. */
    static void handleEventRequest(SubscriptionRequest request) {
        UPnPService service = serviceFor(request.getUri(), "/event");
        if (service == null) {
            request.sendStatus(400);
            return;
        }
        // The chosen service is passed to the media server's event handling as the event source.
        MediaServer.handleEventRequest(request, service);
    }
    /* #endregion */
}

/*
 * Acts as a UPnP media server device. It keeps one device description file in app storage, builds
 * the content directory and connection manager services, and routes incoming control, eventing and
 * streaming HTTP requests to them by URI. Nearly all state is static, so the constructor fills
 * fields that every static handler reads, and shutdown clears them and stops both services. Access
 * decisions go to the AccessControl provider given at construction, and the code falls back to
 * deny when no provider is set. The constructor has to run before the handlers can reach any
 * service.
 */
package com.torletro.dms.access;

import com.torletro.jsbridge.JsBridge;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpResponse;
import com.torletro.dms.spark.upnp.control.SoapResponse;
import com.torletro.dms.spark.core.UPnP;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.core.event.Subscription;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.upnp.event.SubscriptionResponse;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.Settings;
import com.torletro.dms.spark.util.Storage;
import com.torletro.dms.spark.util.StreamUtil;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * This class represents UPnP MediaServer device.
 * MediaServer device embeds the ContentDirectory and ConnectionManager services.
 */
public final class MediaServer {
    /**
     * Both services are shared by all static handlers. Each construction replaces them, and
     * shutdown stops them and sets them to null.
     */
    private static ContentDirectory contentDirectoryService = null;
    private static ConnectionManagerService connectionManagerService = null;

    private static Settings settings;

    /** Context of this service being running in */
    private static JsBridge context = null;
    /**
     * Holds "host:port/" without a scheme. It stays empty until setRootURL is given a non-empty
     * address.
     */
    private static String rootUrl = "";
    /**
     * UDN read from the stored description, or newly generated and written into it.
     */
    private static String udn = "";
    private static String friendlyName = "";
    private static AccessControl stateProvider = null;

    /**
     * These share flags belong to the instance and default to true. The constructor overwrites
     * them with the persisted settings.
     */
    public boolean shareVideo = true;
    public boolean shareAudio = true;
    public boolean shareImage = true;

    /**
     * Takes one of two paths. If a non-empty stored DMS.xml exists, the UDN is read from it and
     * only the friendly name is rewritten. Otherwise a new UUID is generated and written, together
     * with the name, into the bundled template, which is then saved. The context must be non-null,
     * because the settings step dereferences it.
     */
    public MediaServer(String friendlyName, JsBridge context, AccessControl provider) {
        this.friendlyName = friendlyName;
        this.context = context;
        byte[] saveDmsXml=null;
        // The assignment inside the condition means loadDmsXml runs only when the file exists. A
        // zero-length stored file falls through to the fresh-identity path.
        if (this.context != null && Storage.fileExists(this.context.getActivity(), "DMS.xml")
                && (saveDmsXml = loadDmsXml()).length > 0) {
            StringBuilder saveBuffer = new StringBuilder(new String(saveDmsXml));
            String udnStartKey = "<UDN>";
            String udnEndKey = "</UDN>";
            int index = saveBuffer.indexOf(udnStartKey);
            if (index != -1) {
                index = index + udnStartKey.length();
                int endIndex = saveBuffer.indexOf(udnEndKey, index);
                // The UDN is copied only when the element is not empty. For "<UDN>uuid:x</UDN>",
                // index points just after "<UDN>", endIndex points at "</UDN>", and the substring
                // is "uuid:x".
                if(index != endIndex)
                    this.udn = saveBuffer.substring(index, endIndex);
            }
            // Rewrites the name on every start, so a changed name reaches the stored description
            // while the UDN stays the same.
            setFriendlyName(this.friendlyName);
        }else{
            // A new identity is created only when there is no usable stored description.
            udn = "uuid:"+UPnP.generateUuid();
            // Load MediaServer device description xml.
            saveDmsXml = loadDescriptionResource("DMS.xml");
            if (saveDmsXml != null && saveDmsXml.length != 0) {
                StringBuilder saveBuffer = new StringBuilder(new String(saveDmsXml));

                // Value of UDN tag.
                if (this.udn != "") {
                    String udnStartKey = "<UDN>";
                    String udnEndKey = "</UDN>";
                    int index = saveBuffer.indexOf(udnStartKey);
                    if (index != -1) {
                        index = index + udnStartKey.length();
                        int endIndex = saveBuffer.indexOf(udnEndKey, index);
                        // Fills the UDN only into an empty element (endIndex == index). A template
                        // that already carries a UDN keeps it.
                        if (endIndex != -1 && endIndex == index) {
                            saveBuffer.replace(index, endIndex, this.udn);
                        }
                    }
                }

                // Value of friendlyName tag.
                if (this.friendlyName != null && !this.friendlyName.isEmpty()) {
                    String fnStartKey = "<friendlyName>";
                    String fnEndKey = "</friendlyName>";
                    int index = saveBuffer.indexOf(fnStartKey);
                    if (index != -1) {
                        index = index + fnStartKey.length();
                        int endIndex = saveBuffer.indexOf(fnEndKey, index);
                        // Replaces whatever text sits between the friendlyName tags, including an
                        // empty value.
                        if (endIndex != -1 && endIndex >= index) {
                            saveBuffer.replace(index, endIndex, this.friendlyName);
                        }
                    }
                }
                try {
                    // Encodes as UTF-8 so that non-ASCII names survive. If that fails, it falls
                    // back to the platform default charset.
                    saveDmsXml = saveBuffer.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    saveDmsXml = saveBuffer.toString().getBytes();
                }
                // Persisting the description means the next construction takes the stored path and
                // keeps the same UDN.
                saveDmsXml(saveDmsXml);
            }
        }

        // Setup ContentDirectory and ConnectionManager services.
        contentDirectoryService = new ContentDirectory(context, this);
        connectionManagerService = new ConnectionManagerService(context, this);

        // The defaults passed in are the current field values (true), so keys that were never
        // saved leave sharing enabled.
        settings = new Settings(this.context.getActivity(), "DMS-Setting");
        // For enable/disable items
        shareVideo = settings.getBoolean("ShareVideo", shareVideo);
        shareAudio = settings.getBoolean("ShareAudio", shareAudio);
        shareImage = settings.getBoolean("ShareImage", shareImage);

        // Until the provider is set, lookupMac returns "", isAllowed returns false and allow does
        // nothing.
        stateProvider = provider;
    }

    /**
     * Resets the static identity and stops each service. The null guards make repeated calls
     * harmless. The provider and settings are left as they are.
     */
    public final static void shutdown() {
        rootUrl = "";

        context = null;
        udn = "";
        friendlyName = "";
        if (contentDirectoryService != null) {
            contentDirectoryService.stop();
            contentDirectoryService = null;
        }
        if (connectionManagerService != null) {
            connectionManagerService.stop();
            connectionManagerService = null;
        }
    }

    /**
     * Set UPnP device's URL.
     * 
     * @param ipAddr Host address.
     * @param port Http port.
     */
    public final static void setRootURL(String ipAddr, String port) {
        // Resets first, so an empty address leaves rootUrl empty. For example, ("host", "8080")
        // gives "host:8080/", and ("host", "") gives "host:80/".
        rootUrl = "";
        if (!"".equals(ipAddr)) {
            rootUrl = rootUrl.concat(ipAddr);
            if (!"".equals(port))
                rootUrl = rootUrl.concat(":").concat(port);
            else
                rootUrl = rootUrl.concat(":").concat("80");
            rootUrl = rootUrl.concat("/");
            Logger.log("DMSEngine","[setRootURL] DMS Location: http://" + rootUrl);
        }
    }

    public static String getRootURL() {
        return rootUrl;
    }

    /**
     * Writes and commits the setting before updating the field, so the stored value and the field
     * agree from then on. The two setters below work the same way.
     */
    public final void setShareVideo(boolean value) {
        settings.putBoolean("ShareVideo", value);
        settings.commit();
        shareVideo = value;
    }

    public final void setShareAudio(boolean value) {
        settings.putBoolean("ShareAudio", value);
        settings.commit();
        shareAudio = value;
    }

    public final void setShareImage(boolean value) {
        settings.putBoolean("ShareImage", value);
        settings.commit();
        shareImage = value;
    }

    public final boolean isShareVideo() {
        return shareVideo;
    }

    public final boolean isShareAudio() {
        return shareAudio;
    }

    public final boolean isShareImage() {
        return shareImage;
    }

    /**
     * A null or empty name is replaced by the default name. Without a context, loadDmsXml returns
     * an empty array, no tag is found, and saveDmsXml writes nothing, so only the static field
     * changes.
     */
    public final static void setFriendlyName(String name) {
        String realName = "";

        if (name == null || name.length() == 0)
            realName = "Android MediaServer";
        else
            realName = name;
        friendlyName = realName;

        // Load MediaServer device description xml.
        byte[] saveDmsXml = loadDmsXml();
        StringBuilder saveBuffer = new StringBuilder(new String(saveDmsXml));

        String fnStartKey = "<friendlyName>";
        String fnEndKey = "</friendlyName>";
        int index = saveBuffer.indexOf(fnStartKey);
        if (index != -1) {
            index = index + fnStartKey.length();
            int endIndex = saveBuffer.indexOf(fnEndKey, index);
            if (endIndex != -1) {
                // Replaces the current text between the tags, whatever its length.
                saveBuffer.replace(index, endIndex, realName);
            }
        }

        try {
            saveDmsXml = saveBuffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            saveDmsXml = saveBuffer.toString().getBytes();
        }
        saveDmsXml(saveDmsXml);
    }

    /**
     * Drops the write without any error when there is no context.
     */
    private static void saveDmsXml(byte[] data) {
        if (data != null) {
            if (context != null) {
                Storage.writeFile(context.getActivity(), "DMS.xml",
                        data);
            }
        }
    }

    public static String getUdn() {
        return udn;
    }

    /**
     * Returns an empty array when there is no context; callers treat that as "not found".
     */
    private static byte[] loadDmsXml() {
        if (context == null) {
            return new byte[0];
        }
        InputStream is = Storage.openFile(context.getActivity(), "DMS.xml");
        return StreamUtil.readStream(is);
    }

    /**
     * Maps a request path into the "description/" folder after stripping one leading slash, so
     * "/DMS.xml" becomes "description/DMS.xml". It returns an empty array when the path leaves
     * that folder, the file is missing, or there is no context in asset mode.
     */
    private static byte[] loadDescriptionResource(String path) {
        String realPath = "description/";
        // Prepare resource path
        if (path.startsWith("/")) {
            path = path.substring(1, path.length());
        }
        realPath = realPath.concat(path);

        // Load resource data
        byte[] data = new byte[0];
        // The path check runs before any read, so a path such as "../x" is refused even if that
        // file exists.
        if (!isInDescriptionFolder(realPath)) {
            return data;
        }
        // In asset mode the path is opened from the app's assets. Otherwise it is read from the
        // file system, relative to the working directory.
        if (Storage.useAssets()) {
            if (context != null) {
                InputStream is = Storage.openAsset(context.getActivity(), realPath);
                if (is != null)
                    data = StreamUtil.readStream(is);
            }
        } else {
            File f = new File(realPath);
            if (f.exists()) {
                data = StreamUtil.readFile(realPath);
            }
        }
        return data;
    }

    private static boolean isInDescriptionFolder(String realPath) {
        try {
            // Appending the separator stops a sibling such as "descriptionX" from matching as a
            // prefix. Canonical paths resolve "..", and an IOException counts as outside the
            // folder.
            String base = new File("description").getCanonicalPath() + File.separator;
            return new File(realPath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Passes the user's allow/deny decision to the content directory. After shutdown it does
     * nothing.
     */
    public static void notifyAccessRequest(boolean allow) {
        if (contentDirectoryService != null) {
            contentDirectoryService.invokeAccessReq(allow);
        }
    }

    /**
     * With no provider this returns "". The next two methods likewise deny, or do nothing.
     */
    protected final static String lookupMac(String ip) {
        if (stateProvider != null) {
            return stateProvider.lookupMac(ip);
        } else
            return "";
    }

    protected final static boolean isAllowed(String mac) {
        if (stateProvider != null) {
            return stateProvider.isAllowed(mac);
        } else
            return false;
    }

    protected final static void allow(String mac) {
        if (stateProvider != null) {
            stateProvider.allow(mac);
        }
    }

    /**
     * Handle control request. All caller for UPnP MediaServer device control interface should
     * invoke this method. The request will be dispatched to proper service.
     * 
     * @param request
     */
    public final static void handleControlRequest(HttpRequest request) {

        String serviceUri = null;
        UPnPService service = null;
        serviceUri = request.getUri();
        // Drops the leading slash, so only exact paths such as
        // "/MediaServer_ContentDirectory/control" match. Any other path, query strings included,
        // gets 400.
        serviceUri = serviceUri.substring(1, serviceUri.length());
        if (serviceUri.equals("MediaServer_ContentDirectory/control")) {
            service = contentDirectoryService;
        } else if (serviceUri.equals("MediaServer_ConnectionManager/control")) {
            service = connectionManagerService;
        }

        // Also answers 400 after shutdown, when both services are null.
        if (service == null) {
            HttpResponse response = new SoapResponse();
            response.statusCode = 400;
            request.post(response);
        } else {
            ActionRequest soapRequest = new ActionRequest(request);
            // The chosen service builds and posts its own SOAP response.
            service.executeAction(soapRequest);
        }
    }

    /**
     * Handle event request. All caller for UPnP MediaServer device eventing interface should invoke
     * this method. The request will be dispatched to proper service.
     * 
     * @param request
     */
    public final static void handleEventRequest(SubscriptionRequest request) {

        String serviceUri = null;
        UPnPService service = null;
        serviceUri = request.getUri();
        // Matching works as in the control handler: the exact path without its leading slash.
        serviceUri = serviceUri.substring(1, serviceUri.length());
        if (serviceUri.equals("MediaServer_ContentDirectory/event")) {
            service = contentDirectoryService;
        } else if (serviceUri.equals("MediaServer_ConnectionManager/event")) {
            service = connectionManagerService;
        }

        if (service == null) {
            request.sendStatus(400);
            return;
        }
        // The same subscription logic also serves services passed in from outside this class.
        handleEventRequest(request, service);
    }

    /**
     * SUBSCRIBE, renewal and UNSUBSCRIBE on one service (the renderer's services are handled here
     * too).
     */
    public final static void handleEventRequest(SubscriptionRequest request, UPnPService service) {
        // Prepare request headers
        boolean isSubscribe = request.hasCallback();
        // A request needs a CALLBACK or a SID header, and one with neither gets 412. Unsubscribe
        // is checked first. When both headers are present, subscribe is handled before renewal.
        boolean isRenew = request.hasSID();
        if (!isSubscribe && !isRenew) {
            sendPreconditionFailed(request);
            return;
        }
        boolean isUnsubscribe = request.isUnsubscribeRequest();
        if (isUnsubscribe) {
            // An unknown SID gets 412 rather than being ignored.
            Subscriber sub = service.getSubscriber(request.getSID());
            if (sub == null) {
                sendPreconditionFailed(request);
                return;
            } else {
                service.removeSubscriber(sub);
                SubscriptionResponse response = new SubscriptionResponse();
                response.statusCode = 200;
                request.post(response);
            }
            return;
        }
        if (isSubscribe) {
            String callbackUrl = request.getCallback();
            String sid;
            try {
                // The callback must parse as a URL; for example "host/cb", which has no scheme,
                // gets 412.
                new URL(callbackUrl);
            } catch (Exception e) {
                sendPreconditionFailed(request);
                return;
            }

            // The timeout from the request is stored and echoed as it is.
            long duration = request.getTimeout();
            sid = UPnP.generateUuid();

            Subscriber sub = new Subscriber();
            sub.deliveryURL = callbackUrl;
            try {
                // This second parse succeeds after the check above. getPort gives -1 when the URL
                // has no explicit port.
                URL url = new URL(callbackUrl);
                sub.deliveryHost = url.getHost();
                sub.deliveryPath = url.getPath();
                sub.deliveryPort = url.getPort();
            } catch (Exception e) {
            }
            sub.timeout = duration;
            sub.sid = sid;

            service.addSubscriber(sub);
            SubscriptionResponse response = new SubscriptionResponse();
            response.statusCode = 200;
            response.setSID(sid);
            response.setTimeout(duration);
            request.post(response);

            // The initial event for all state variables is sent only after the 200 response
            // carrying the new SID has been posted.
            service.notifyAllStateVariables(sub);
            return;
        }

        if (isRenew) {
            String sid = request.getSID();
            Subscriber sub = service.getSubscriber(sid);
            if (sub == null) {
                sendPreconditionFailed(request);
                return;
            }
            long duration = request.getTimeout();
            // A timeout of -1 keeps the subscriber's previous duration and writes it back into the
            // request's TIMEOUT header.
            if (duration == -1) {
                duration = sub.timeout;
                request.setHeader("TIMEOUT", Subscription.toTimeoutHeader(duration));
            }
            sub.timeout = duration;
            // Renewing restarts the subscription's lifetime using the duration just set.
            sub.renew();

            SubscriptionResponse response = new SubscriptionResponse();
            response.statusCode = 200;
            response.setSID(sid);
            response.setTimeout(duration);
            request.post(response);
        }
    }

    /**
     * A 412 with an explicit zero content length, used for every malformed or unknown subscription
     * request.
     */
    private final static void sendPreconditionFailed(SubscriptionRequest request) {
        SubscriptionResponse response = new SubscriptionResponse();
        response.statusCode = 412;
        response.setContentLength(0L);
        request.post(response);
    }

    /**
     * Checks run in order. A missing HOST header gets 400, and any TimeSeekRange header gets 406.
     * A picture or thumbnail URI with a Range header gets 406. Content directory URIs are then
     * streamed. Everything else is served as description XML, or gets 404 when nothing is found.
     */
    public final static void handleStreamingRequest(HttpRequest request) {

        String serviceUri = null;

        serviceUri = request.getUri();

        if (request.hasHeader("HOST") == false) { // Required header
            request.sendStatus(400);
            return;
        }

        if (request.hasHeader("TimeSeekRange.dlna.org") == true) {
            // not support
            request.sendStatus(406);
            return;
        }

        // indexOf > 0 requires the marker to appear after the first character of the URI.
        if ((serviceUri.indexOf("Pictures") > 0 || serviceUri.indexOf("TN") > 0)
                && (request.hasHeader("TimeSeekRange.dlna.org") == true || request.hasHeader("Range") == true)) {
            request.sendStatus(406);
            return;
        }

        boolean isFileRequest = false;

        // The content directory is asked with the leading slash removed, and it sends the response
        // itself.
        if (contentDirectoryService != null && contentDirectoryService.isContentDirectoryURI(serviceUri.substring(1)))
            isFileRequest = true;

        if (isFileRequest == true) {
            contentDirectoryService.streamingMediaContent(request, serviceUri.substring(1));
            return;
        }

        // Must be for DMS description
        byte[] data = new byte[0];

        boolean isForRoot = false;
        if (serviceUri.equals("/")) {
            isForRoot = true;
        } else {
            isForRoot = false;
        }
        if (isForRoot == true) {
            // The root path returns the stored description, with the current UDN and name.
            data = loadDmsXml();
        } else {
            data = loadDescriptionResource(serviceUri);
        }
        if (data.length == 0) {
            // An empty result covers a missing file, a path outside the description folder, and a
            // missing context.
            request.sendStatus(404);
            return;
        }

        HttpResponse response;
        boolean success;

        response = new HttpResponse();
        response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        response.statusCode = 200;
        response.setContent(data, true);

        success = request.post(response);
        // A failed send is only logged; no retry is made.
        if (success == false)
            Logger.log("DMSEngine","[streamingRequestRecieved] Send response error!");
        return;
    }

    /**
     * Returns "" after shutdown, when there is no content directory.
     */
    public final static String getLocalPlayUri(String type, String objectId) {
        if (contentDirectoryService != null)
            return contentDirectoryService.getLocalPlayToUri(type, objectId);
        else
            return "";
    }

    public final static String getLocalAlbumArtUri(String type, String objectId) {
        if (contentDirectoryService != null)
            return contentDirectoryService.getLocalAlbumArtUri(type, objectId);
        else
            return "";
    }

}
